/*
 * Recognises pairs of equal rings, excluding six-membered rings and five-membered rings in
 * molecules with a non-carbon atom. It names them as the Greek count of the ring size plus
 * "alene", with locants from the attachment points of rings 0 and 1.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

public class Polyalene extends SpecialFusedRingSystem {
    int ringSize;
    static SpecialFusedRingSystem create(Molecule mol, int[] parentNodes, RingSystem system) {
        int[][] rings = system.getRingArrays();
        if (rings.length != 2) {
            return null;
        }
        int firstSize = rings[0].length;
        int secondSize = rings[1].length;
        if (firstSize != secondSize) {
            return null;
        }
        int ringSize = firstSize;
        // Six-membered pairs are rejected here, so they are left to other recognisers.
        if (ringSize == 6) {
            return null;
        }
        if (ringSize == 5 && HeteroAnalyser.hasNonCarbon(mol)) {
            return null;
        }
        return new Polyalene(mol, parentNodes, system, ringSize);
    }
    private Polyalene(Molecule mol, int[] parentNodes, RingSystem system, int ringSize) {
        super(mol, parentNodes, system);
        this.ringSize = ringSize;
    }
    String buildName(int[] numbering, int[] locants, boolean elide, boolean radicalCompositeName) {
        StringBuffer sb = new StringBuffer();
        sb.append(Chem.greek(ringSize));
        Util.appendWithElision("alene", sb);
        return sb.toString();
    }
    int[][][] getLocants() {
        // Ring order {0, 1} is fixed because exactly two rings are accepted. Of the four slots,
        // only the first positions.length are set.
        int[][] positions = ringSystem.getAttachmentPoints(new int[]{0, 1}, originalMolecule.getAtomCount());
        int[][][] locantMap = new int[4][][];
        for (int j = positions.length; --j >= 0;) {
            locantMap[j] = new int[][] {null, positions[j]};
        }
        return locantMap;
    }
}
