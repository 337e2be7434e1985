package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

/**
 * Tells how a charged atom got its charge, from its bonds and lone pairs.
 */
public class LonePairCounter {

    /**
     * Returns the ionic type of the atom: 0 uncharged (or no standard valence); 2 a cation that
     * took a bond with a lone pair (ium), 1 a cation that lost a bond (ylium), 3 a double cation
     * that did both; -1 an anion that took a bond (uide), -2 an anion that lost a bond (ide).
     */
    public static int getIonicType(MoleculeGraph graph, MolAtom atom) {
        int charge = atom.getCharge();
        int atno = atom.getAtno();
        if (charge == 0 || PeriodicSystem.getOxstateCount(atno) == 0) {
            return 0;
        }
        int standard = PeriodicSystem.getOxstate(atno, 0);
        int valence = atom.getValence() + atom.getRadicalCount();
        if (charge > 0) {
            if (valence > standard) {
                return 2;
            }
            return valence < standard || charge < 2 ? 1 : 3;
        }
        return valence > standard ? -1 : -2;
    }
}
