/*
 * Tests StaticMolecule, a molecule of fixed capacity addressed by atom index. It covers bonds
 * between high atom indices, conversion from a Molecule with ring perception, and how that
 * conversion leaves out pseudo atoms and renumbers the atoms that remain.
 */
package beldetia.struc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StaticMoleculeTest {

    @Test
    void bondsBetweenHighIndexedAtomsKeepTheirNeighbours() {
        StaticMolecule m = new StaticMolecule(StaticMolecule.MAX_ATOM_COUNT);
        // Each end of a bond between two high indices must list the other as its first neighbour,
        // and the bond order must read back with the indices in either order.
        m.addBond(150, 254, 2);
        assertEquals(254, m.getNeighbor(150, 0));
        assertEquals(150, m.getNeighbor(254, 0));
        assertEquals(2, m.getBondOrder(254, 150));
        // The expected first bond index is 150 << 8 = 38400, and with only one bond there is no
        // next bond, so -1.
        assertEquals(150 << 8, m.getFirstBondIndex());
        assertEquals(-1, m.getNextBondIndex());
        m.generateExtendedAtomType(false);
        assertEquals(1, m.getExtendedAtomType(150));
    }

    @Test
    void readsAMoleculeWithRingBonds() {
        // methylcyclopropane with ring perception
        Molecule mol = MoleculeTest.build(new int[] {6, 6, 6, 6}, 0, 1, 1, 1, 2, 1, 2, 0, 1, 0, 3, 1);
        StaticMolecule m = new StaticMolecule(mol, true);
        assertEquals(4, m.getBondCount());
        assertTrue(m.isRingBond(1, 2));
        assertEquals(false, m.isRingBond(0, 3));
        // The methyl carbon, atom 3, has one bond and so three implicit H, while ring carbon 0 is
        // sp3.
        assertEquals(3, m.getImplicitHCount(3));
        assertEquals(MolAtom.HS_SP3, m.getHybridizationState(0));
    }

    @Test
    void leavesOutPseudoAtoms() {
        // pseudo atoms on a cyclopropane carbon and on the R-group atom bound to the ring
        Molecule mol = MoleculeTest.build(new int[] {118, 6, 6, 6, 115, 118},
                0, 1, 1, 1, 2, 1, 2, 3, 1, 3, 1, 1, 3, 4, 1, 4, 5, 1);
        // Atom 4 becomes R-group 1, and after conversion it is atom 3.
        mol.getAtom(4).setRgroup(1);
        StaticMolecule m = new StaticMolecule(mol, true);
        // The two atoms with atomic number 118 are dropped along with their bonds, leaving four
        // bonds among the three ring carbons and the R-group atom, renumbered from 0.
        assertEquals(4, m.getBondCount());
        assertEquals(2, m.getNeighborCount(0));
        assertEquals(1, m.getNeighbor(0, 0));
        assertTrue(m.isRingBond(0, 1));
        assertEquals(false, m.isRingBond(2, 3));
        assertEquals(1, m.getRGroupId(3));
    }
}
