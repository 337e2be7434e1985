/*
 * Tests the ring finder: startRingSearch takes a largest ring size, an aromatic-only flag and a
 * limit on how many rings to find, and getRings, getRingsize and getAromaticAndAliphaticRings
 * report the last search. carbons builds test graphs from atom-index pairs, and in naphthalene the
 * ten-atom outer ring is found beside the two six-rings when the size limit allows it.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FindAllRingsTest {

    /** Carbon atoms joined by bonds of the given type; pairs of atom indices. */
    static Molecule carbons(int n, int type, int... pairs) {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            m.add(a[i] = new MolAtom(6));
        }
        for (int i = 0; i < pairs.length; i += 2) {
            m.add(new MolBond(a[pairs[i]], a[pairs[i + 1]], type));
        }
        return m;
    }

    static Molecule naphthalene() {
        // Atoms 4 and 5 form the shared edge between ring 0–5 and ring 4-6-7-8-9-5.
        return carbons(10, MolBond.AROMATIC, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0, 4, 6, 6, 7, 7, 8, 8, 9, 9, 5);
    }

    @Test
    void naphthaleneHasTwoSixRingsAndTheTenRing() {
        FindAllRings finder = new FindAllRings(naphthalene());
        // A size limit of 10 lets the ten-atom perimeter count as the third ring.
        finder.startRingSearch(10, false, 1000);
        int[][] rings = finder.getRings();
        int[] sizes = new int[rings.length];
        for (int i = 0; i < rings.length; i++) {
            sizes[i] = rings[i].length;
        }
        Arrays.sort(sizes);
        assertArrayEquals(new int[] {6, 6, 10}, sizes);
        assertEquals(3, finder.getRingsize());
        // The first array of the split result holds all three rings.
        assertEquals(3, finder.getAromaticAndAliphaticRings()[0].length);
    }

    @Test
    void sizeLimitAndChainsGiveNoRings() {
        FindAllRings finder = new FindAllRings(naphthalene());
        // A size limit of 6 keeps the two six-rings and drops the perimeter.
        finder.startRingSearch(6, false, 1000);
        assertEquals(2, finder.getRings().length);

        // A chain of four carbons joined by three single bonds has no ring.
        finder = new FindAllRings(carbons(4, 1, 0, 1, 1, 2, 2, 3));
        finder.startRingSearch(10, false, 1000);
        assertEquals(0, finder.getRings().length);
    }

    @Test
    void aromaticOnlySkipsSaturatedRings() {
        Molecule cyclohexane = carbons(6, 1, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0);
        FindAllRings finder = new FindAllRings(cyclohexane);
        // With aromatic-only set, the saturated ring is skipped. Searching again on the same
        // finder without the flag finds it, so each search replaces the previous result.
        finder.startRingSearch(10, true, 1000);
        assertEquals(0, finder.getRings().length);
        finder.startRingSearch(10, false, 1000);
        assertEquals(1, finder.getRings().length);
    }

    @Test
    void searchAgainAfterTheRingCountLimit() {
        FindAllRings finder = new FindAllRings(naphthalene());
        // A limit of one ring stops after the first ring found. A later search with a higher limit
        // must start afresh and find all three.
        finder.startRingSearch(10, false, 1);
        assertEquals(1, finder.getRingsize());
        finder.startRingSearch(10, false, 1000);
        assertEquals(3, finder.getRingsize());
    }
}
