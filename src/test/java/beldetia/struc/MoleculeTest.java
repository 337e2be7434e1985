/*
 * Tests core molecule properties: implicit hydrogen counts from charge, radical and bond orders,
 * valence errors, the aromatic and Kekulé forms, the smallest set of smallest rings checked
 * against the bond table, and ring-bond classification. build makes a molecule from atomic numbers
 * and triples of atom, atom and bond type.
 */
package beldetia.struc;

import beldetia.util.BondClassifier;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MoleculeTest {

    /**
     * bonds is read three values at a time: first atom index, second atom index, bond type, where
     * 1 is single, 2 double and 4 aromatic in these tests.
     */
    static Molecule build(int[] atnos, int... bonds) {
        Molecule m = new Molecule();
        for (int i = 0; i < atnos.length; i++) {
            m.add(new MolAtom(atnos[i]));
        }
        for (int i = 0; i < bonds.length; i += 3) {
            m.add(new MolBond(m.getAtom(bonds[i]), m.getAtom(bonds[i + 1]), bonds[i + 2]));
        }
        return m;
    }

    @Test
    void implicitHydrogenCounts() {
        // A lone carbon is filled with hydrogens up to valence 4.
        assertEquals(4, build(new int[] {6}).getAtom(0).getImplicitHcount());

        MolAtom ammonium = new MolAtom(7);
        ammonium.setCharge(1);
        // Charge +1 gives nitrogen four hydrogens. The atom is never added to a molecule, and the
        // count is still computed.
        assertEquals(4, ammonium.getImplicitHcount());

        Molecule hydroxide = build(new int[] {8});
        hydroxide.getAtom(0).setCharge(-1);
        // Negatively charged oxygen carries one H.
        assertEquals(1, hydroxide.getAtom(0).getImplicitHcount());

        Molecule methyl = build(new int[] {6, 6}, 0, 1, 1);
        methyl.getAtom(0).setRadical(MolAtom.RAD1);
        // The radical takes one valence unit: 4 − 1 bond − 1 radical = 2 H, while the neighbouring
        // carbon keeps 3.
        assertEquals(2, methyl.getAtom(0).getImplicitHcount());
        assertEquals(3, methyl.getAtom(1).getImplicitHcount());

        Molecule acetone = build(new int[] {6, 6, 8, 6}, 0, 1, 1, 1, 2, 2, 1, 3, 1);
        // The central carbon has bond orders 1 + 2 + 1 = 4 and so no H, and the doubly bonded O
        // has none either.
        assertEquals(0, acetone.getAtom(1).getImplicitHcount());
        assertEquals(0, acetone.getAtom(2).getImplicitHcount());
        assertEquals(4, acetone.getAtom(1).getValence());

        // pentavalent carbon: no hydrogens left and a valence error
        Molecule bad = build(new int[] {6, 6, 6}, 0, 1, 3, 0, 2, 2);
        // Bond orders 3 + 2 = 5 exceed carbon's 4, and the H count stays at 0 instead of going
        // negative.
        assertEquals(0, bad.getAtom(0).getImplicitHcount());
        assertTrue(bad.getAtom(0).hasValenceError());
        assertFalse(acetone.getAtom(1).hasValenceError());
    }

    @Test
    void aromaticAtomsTakeTheirKekuleDouble() {
        // A pyridine ring of aromatic bonds: the nitrogen gets no H and each carbon gets one.
        Molecule pyridine = build(new int[] {7, 6, 6, 6, 6, 6}, 0, 1, 4, 1, 2, 4, 2, 3, 4, 3, 4, 4, 4, 5, 4, 5, 0, 4);
        assertEquals(0, pyridine.getAtom(0).getImplicitHcount());
        assertEquals(1, pyridine.getAtom(1).getImplicitHcount());
        // An aromatic carbon counts valence 4: its share of a Kekulé double bond, a single bond
        // and its H.
        assertEquals(4, pyridine.getAtom(1).getValence());

        // dearomatize assigns alternating bond orders, so a six-ring gets three double bonds and
        // the H counts do not change.
        pyridine.dearomatize();
        int doubles = 0;
        for (int i = 0; i < pyridine.getBondCount(); i++) {
            doubles += pyridine.getBond(i).getType() == MolBond.DOUBLE ? 1 : 0;
        }
        assertEquals(3, doubles);
        assertEquals(1, pyridine.getAtom(3).getImplicitHcount());

        // aromatize turns every bond of the Kekulé ring back into an aromatic bond.
        pyridine.aromatize();
        for (int i = 0; i < pyridine.getBondCount(); i++) {
            assertEquals(MolBond.AROMATIC, pyridine.getBond(i).getType());
        }
    }

    @Test
    void sssrOfAFusedSystem() {
        // indane: a five-membered ring fused to a benzene ring
        Molecule indane = build(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6},
                0, 1, 4, 1, 2, 4, 2, 3, 4, 3, 4, 4, 4, 5, 4, 5, 0, 4,
                4, 6, 1, 6, 7, 1, 7, 8, 1, 8, 5, 1);
        // For fused rings the SSSR holds the five-ring and the six-ring, not the nine-atom
        // perimeter.
        int[][] sssr = indane.getSSSR();
        int[] sizes = {sssr[0].length, sssr[1].length};
        Arrays.sort(sizes);
        assertArrayEquals(new int[] {5, 6}, sizes);
        // btab[i][j] is the index of the bond between atoms i and j, and the test treats a
        // negative value as no bond. Consecutive ring atoms, including last back to first, must be
        // bonded.
        int[][] btab = indane.getBtab();
        for (int[] ring : sssr) {
            for (int k = 0; k < ring.length; k++) {
                assertTrue(btab[ring[k]][ring[(k + 1) % ring.length]] >= 0, "ring atoms follow the bonds");
            }
        }
        // An acyclic molecule gives an empty SSSR array.
        assertEquals(0, build(new int[] {6, 6}, 0, 1, 1).getSSSR().length);
    }

    @Test
    void ringBondClassification() {
        // methylcyclopropane
        Molecule m = build(new int[] {6, 6, 6, 6}, 0, 1, 1, 1, 2, 1, 2, 0, 1, 0, 3, 1);
        BondClassifier classifier = new BondClassifier();
        // classify must run before any isRingBond query, and the queries accept the two atom
        // indices in either order.
        classifier.classify(m);
        assertTrue(classifier.isRingBond(0, 1));
        assertTrue(classifier.isRingBond(2, 0));
        assertFalse(classifier.isRingBond(0, 3));
        assertFalse(classifier.isRingBond(1, 3));
    }
}
