package beldetia.struc;

/**
 * A graph of atoms and bonds.
 */
public abstract class MoleculeGraph extends CGraph {

    public MolAtom getAtom(int i) {
        return (MolAtom) getNode(i);
    }

    public int getAtomCount() {
        return getNodeCount();
    }

    public MolBond getBond(int i) {
        return (MolBond) getEdge(i);
    }

    public int getBondCount() {
        return getEdgeCount();
    }

    /**
     * Returns the graph holding every atom and bond of this structure; for a plain molecule it
     * is the molecule itself.
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /**
     * Returns a copy with new atoms and bonds.
     */
    public abstract Object clone();
}
