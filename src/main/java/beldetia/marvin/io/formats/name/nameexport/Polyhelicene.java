/*
 * Recognises chains of at least six six-membered rings in which the link atoms between consecutive
 * rings form a path of bonded atoms. The path's first atom, and its last atom in the final ring,
 * fix a start and end position and an orientation in each terminal ring. These values drive two
 * alternative numberings in getLocants, while the name is just a Greek count plus "helicene".
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Representation of (linear poly)helicenes.
 */
class Polyhelicene extends SpecialFusedRingSystem {
    int[] rings;
    int startPosition, endPosition;
    int startOrientation, endOrientation;
    static SpecialFusedRingSystem create(Molecule mol, int[] parentNodes, RingSystem system) {
        int[] order = system.findChainOrder();
        if (order == null) {
            return null;
        }
        int ringCount = order.length;
        if (ringCount < 6) {
            return null;
        }
        // The loop takes rings by index i over order.length entries, not through order.
        for (int i = order.length; --i >= 0;) {
            int ringSize = system.getRingAt(i).length;
            if (ringSize != 6) {
                return null;
            }
        }
        /*
         * Follow the chain of adjacent atoms along the links between the rings.
         */
        int[] edge1 = system.getLinkToRing(order[0], order[1]);
        int[] edge2 = system.getLinkToRing(order[1], order[2]);
        // Either atom of the first link may begin the path, so edge1[1] is tried when edge1[0] has
        // no bonded atom in the second link.
        int start = edge1[0];
        int center = findAdjacentAtom (mol, start, edge2);
        if (center == -1) {
            start = edge1[1];
            center = findAdjacentAtom (mol, start, edge2);
        }
        if (center == -1) {
            return null;
        }
        // Each later link must hold an atom bonded to the current center, or the system is
        // rejected. After the loop, edge2 is the link between the last two rings and center is on
        // it.
        for (int i=2; i < order.length-1; i++) {
            edge2 = system.getLinkToRing(order[i], order[i + 1]);
            center = findAdjacentAtom(mol, center, edge2);
            if (center == -1)
                return null;
        }
        /*
         * The orientation of the terminal rings is given by the index difference
         * of the link atoms within the ring.
         */
        int startOrientation = orientationDelta(system.getRingAt(order[0]), start, edge1);
        int endOrientation = orientationDelta(system.getRingAt(order[ringCount-1]), center, edge2);
        int endN = Util.indexOfInt(center, system.getRingAt(order[ringCount-1]));
        // Adding 6 before % 6 keeps the result in 0..5 for any delta down to -6: a start at index
        // 0 with delta -5 gives (0 - 5 + 6) % 6 = 1.
        int startPosition = (Util.indexOfInt(start, system.getRingAt(order[0]))+startOrientation+6)%6;
        int endPosition = (endN+endOrientation+6)%6;
        return new Polyhelicene(mol, parentNodes, system, order, startPosition, startOrientation, endPosition, endOrientation);
    }
    /**
     * Scans the edge from its last entry, so when both atoms are bonded the later one wins;
     * returns -1 if neither is bonded.
     */
    static int findAdjacentAtom(Molecule mol, int atom, int[] edge) {
        MolAtom molAtom = mol.getAtom(atom);
        int i = edge.length;
        while (--i >= 0) {
            if (molAtom.getEdgeTo(mol.getAtom(edge[i])) != null) {
                return edge[i];
            }
        }
        return -1;
    }
    /**
     * Gives the index of the atom minus the index of its link partner in the ring: atom at 3 and
     * partner at 2 give +1, partner at 4 gives -1, and a wrap such as 0 and 5 gives -5.
     */
    static int orientationDelta(int[] ring, int atom, int[] edge) {
        int neighbour = atom == edge[0] ? edge[1] : edge[0];
        int neighbourI = Util.indexOfInt(neighbour, ring);
        return Util.indexOfInt(atom, ring)-neighbourI;
    }
    private Polyhelicene(Molecule mol, int[] parentNodes, RingSystem system, int[] rings, int startPosition, int startOrientation, int endPosition, int endOrientation) {
        super(mol, parentNodes, system);
        this.rings = rings;
        this.startPosition = startPosition;
        this.startOrientation = startOrientation;
        this.endPosition = endPosition;
        this.endOrientation = endOrientation;
    }
    String buildName(int[] numbering, int[] locants, boolean elide, boolean radicalCompositeName) {
    	return Chem.greek(rings.length) + "helicene";
    }
    int[][][] getLocants() {
        // Two numberings, one from each terminal ring, go into slot [k][1]; slot [k][0] is left as
        // an all-zero array.
        int[][][] locantMap = new int[2][2][originalMolecule.getAtomCount()];
        ringSystem.numberFrom(rings[0], startPosition, startOrientation, locantMap[0][1]);
        ringSystem.numberFrom(rings[rings.length-1], endPosition, endOrientation, locantMap[1][1]);
        return locantMap;
    }
}
