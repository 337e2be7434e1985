/*
 * Recognises a central ring linked to every other ring, where each other ring is six-membered with
 * exactly one link and the central ring has twice as many atoms as links. It names this as a Greek
 * count of the links plus "phenylene". getLocants gives two numberings for each pendant ring.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Represents polyphenylene.
 */
public class Polyphenylene extends SpecialFusedRingSystem {
    int ringCount, centerIndex;
    static SpecialFusedRingSystem create(Molecule mol, int[] parentNodes, RingSystem system) {
        int[][] rings = system.getRingArrays();
        if (rings.length < 3) {
            return null;
        }
        /*
         * Look for the center.
         * If ring 0 has a single link, the ring it is linked to is taken.
         */
        int center = 0;
        int[] centerRing = rings[center];
        int[][] links = system.getEdges(center);
        // If ring 0 is a pendant ring, the first entry of its single link is used as the center
        // index and the links are read again from there.
        if (links.length == 1) {
            center = links[0][0];
            centerRing = rings[center];
            links = system.getEdges(center);
        }
        // The center must link to every other ring, so three rings need two links.
        if (links.length != rings.length - 1) {
            return null;
        }
        /*
         * The central ring must have twice as many atoms as links.
         */
        if (links.length*2 != centerRing.length) {
            return null;
        }

        // Each non-central ring is checked, so branches longer than one ring are rejected.
        for (int i = rings.length; --i >= 0;) {
            if (i == center) {
                continue;
            }
            if (rings[i].length != 6) {
                return null;
            }
            if (system.getEdges(i).length != 1) {
                return null;
            }
        }
        return new Polyphenylene(mol, parentNodes, system, links.length, center);
    }
    private Polyphenylene(Molecule mol, int[] parentNodes, RingSystem system, int ringCount, int centerIndex) {
        super(mol, parentNodes, system);
        this.ringCount = ringCount;
        this.centerIndex = centerIndex;
    }
    String buildName(int[] numbering, int[] locants, boolean elide, boolean radicalCompositeName) {
        StringBuffer sb = new StringBuffer();
        sb.append(Chem.greek(ringCount));
        Util.appendWithElision("phenylene", sb);
        return sb.toString();
    }
    int[][][] getLocants() {
        // Rings are numbered 0..ringCount. Skipping the center leaves ringCount pendant rings, and
        // each fills two slots, so all ringCount*2 slots are used.
        int[][][] locantMap = new int[ringCount*2][2][originalMolecule.getAtomCount()];
        int j = 0;
        for (int i = ringCount+1; --i >= 0;) {
            if (i == centerIndex) {
                continue;
            }
            ringSystem.findNumberingStart(i, 0, 1, locantMap[j++][1]);
            ringSystem.findNumberingStart(i, -1, -1, locantMap[j++][1]);
        }
        return locantMap;
    }
}
