/*
 * Recognises fused systems of at least four six-membered rings that follow a chain order in which
 * each consecutive ring triple is attached oppositely, allowing at most one bend at the middle. It
 * names them as a Greek count plus "acene", or "aphene" when the bend is present. Attachment
 * points along the ring order give the locants.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

public class Polyacene extends SpecialFusedRingSystem {
    int[] ringOrder;
    boolean isAphene;
    static SpecialFusedRingSystem create(Molecule mol, int[] parentNodes, RingSystem system) {
        int[][] rings = system.getRingArrays();
        int ringCount = rings.length;
        if (ringCount < 4) {
            return null;
        }
        int j = ringCount;
        while (--j >= 0) {
            int ringSize = rings[j].length;
            if (ringSize != 6) {
                return null;
            }
        }
        int[] order = system.findChainOrder();
        if (order == null) {
            return null;
        }
        boolean isAphene = false;
        // A non-opposite triple ending at i is tolerated once, and only at 1+ringCount/2 or
        // 1+(ringCount-1)/2: five rings allow only i=3, and six rings allow i=3 or i=4. Any other
        // bend, or a second one, rejects the system.
        for (int i = ringCount; --i >= 2;) {
            if (!system.isOppositeAttachment(order[i-2], order[i-1], order[i])) {
            	if (!isAphene &&
            			(i == (1+ringCount/2) ||
            					i == (1+(ringCount-1)/2))) {
            		isAphene = true;
            	} else {
                    return null;
                }
            }
        }
        return new Polyacene(mol, parentNodes, system, order, isAphene);
    }
    private Polyacene(Molecule mol, int[] parentNodes, RingSystem system, int[] ringOrder, boolean isAphene) {
        super(mol, parentNodes, system);
        this.ringOrder = ringOrder;
        this.isAphene = isAphene;
    }
    String buildName(int[] numbering, int[] locants, boolean elide, boolean radicalCompositeName) {
        StringBuffer sb = new StringBuffer();
        // The count comes from the molecule's SSSR, not from ringOrder.
        int ringCount = originalMolecule.getSSSR().length;
        sb.append(Chem.greek(ringCount));
        Util.appendWithElision(isAphene ? "aphene" : "acene", sb);
        return sb.toString();
    }
    int[][][] getLocants() {
        int[][] positions = ringSystem.getAttachmentPoints(ringOrder, originalMolecule.getAtomCount());
        // Four slots are allocated and only the first positions.length are filled, each as {null,
        // positions[j]}; the rest stay null.
        int[][][] locantMap = new int[4][][];
        for (int j = positions.length; --j >= 0;) {
            locantMap[j] = new int[][] {null, positions[j]};
        }
        return locantMap;
    }
}
