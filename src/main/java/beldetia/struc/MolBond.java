package beldetia.struc;

/**
 * A bond between two atoms. Its flags word holds the bond type in the lowest four bits and the
 * stereo information above them.
 */
public class MolBond extends CEdge implements Cloneable {
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    public static final int COORDINATE = 9;

    public static final int TYPE_MASK = 15;
    /** Cis/trans stereo bits. */
    public static final int CTUMASK = 0x1c0;
    public static final int CIS = 128;
    public static final int TRANS = 64;

    private int flags;
    private int setSeq;

    /**
     * @param flags the bond type, optionally with stereo flags above the type bits
     */
    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        super(a1, a2);
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return (MolAtom) node1;
    }

    public MolAtom getAtom2() {
        return (MolAtom) node2;
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    public void setType(int type) {
        flags = (flags & ~TYPE_MASK) | (type & TYPE_MASK);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }

    public void setSetSeq(int seq) {
        setSeq = seq;
    }

    /**
     * Converts a cis/trans value given for the ligands a1 (of one end) and a2 (of the other)
     * into the value for the ligands this bond refers to, the ligands of lowest index.
     */
    public int transformCT(MolAtom a1, MolAtom a2, int ct) {
        if (a1.getEdgeTo(getAtom1()) == null) {
            MolAtom t = a1;
            a1 = a2;
            a2 = t;
        }
        boolean flip = a1 != lowestLigand(getAtom1(), getAtom2()) ^ a2 != lowestLigand(getAtom2(), getAtom1());
        if (!flip || ct == (CIS | TRANS)) {
            return ct;
        }
        return ct == CIS ? TRANS : CIS;
    }

    private static MolAtom lowestLigand(MolAtom atom, MolAtom other) {
        CGraph g = atom.getParent();
        MolAtom best = null;
        int bestIndex = Integer.MAX_VALUE;
        for (int i = 0; i < atom.getEdgeCount(); i++) {
            MolAtom l = (MolAtom) atom.getLigand(i);
            int index = g == null ? i : g.indexOf(l);
            if (l != other && index < bestIndex) {
                best = l;
                bestIndex = index;
            }
        }
        return best;
    }

    /**
     * Returns a copy of this bond joining the given atoms.
     */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2, flags);
        b.setSeq = setSeq;
        return b;
    }
}
