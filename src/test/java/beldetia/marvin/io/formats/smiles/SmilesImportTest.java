/*
 * Tests the plain SMILES reader on bracket atoms (charge, isotope, H count, atom map), ring
 * closures with bond orders, implicit aromatic bonds, query atoms with a trailing name, and
 * malformed input. read parses into a fresh Molecule, and bondTypes lists bond types in bond order
 * so a whole molecule can be checked with one array.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SmilesImportTest {

    static Molecule read(String s) throws IOException {
        Molecule m = new Molecule();
        new SmilesImport().readMol(s, m);
        return m;
    }

    static int[] bondTypes(Molecule m) {
        int[] t = new int[m.getBondCount()];
        for (int i = 0; i < t.length; i++) {
            t[i] = m.getBond(i).getType();
        }
        return t;
    }

    @Test
    void bracketAtoms() throws IOException {
        Molecule m = read("[NH4+].[O-]C.[Fe+2].[Cu++].[13CH4].[CH2:7]=[C@@H]Br.[2H][se]");
        // The atoms in order are N, O, C, Fe, Cu, 13C, CH2, C@@H, Br, 2H and se. [Cu++] counts its
        // two plus signs as +2, and the unbracketed carbon after [O-] is filled to three H.
        int[] charges = {1, -1, 0, 2, 2, 0, 0, 0, 0, 0, 0};
        int[] hydrogens = {4, 0, 3, 0, 0, 4, 2, 1, 0, 0, 0};
        for (int i = 0; i < charges.length; i++) {
            assertEquals(charges[i], m.getAtom(i).getCharge(), "charge " + i);
            assertEquals(hydrogens[i], m.getAtom(i).getImplicitHcount(), "H " + i);
        }
        assertEquals(13, m.getAtom(5).getMassno());
        assertEquals(2, m.getAtom(9).getMassno());
        assertEquals(7, m.getAtom(6).getAtomMap());
        assertEquals(32, m.getAtom(7).getFlags() & 48);
        // Lowercase se inside brackets is aromatic selenium, atomic number 34.
        assertEquals(34, m.getAtom(10).getAtno());

        // The bracketed nH keeps its one explicit H, and each unbracketed aromatic carbon gets one
        // implicit H.
        m = read("[nH]1cccc1");
        assertEquals(1, m.getAtom(0).getImplicitHcount());
        assertEquals(1, m.getAtom(1).getImplicitHcount());
    }

    @Test
    void ringClosuresAndBondOrder() throws IOException {
        Molecule m = read("C=1CC1.C1CC=1.C%12CCC%12");
        // In C=1CC1 the closure bond takes its double order from the opening digit, and in C1CC=1
        // from the closing one, so each three-ring ends with a double bond. %12 closes a four-ring
        // with four single bonds.
        assertArrayEquals(new int[] {1, 1, 2, 1, 1, 2, 1, 1, 1, 1}, bondTypes(m));
        // The closure bond runs from the atom that opened the ring to the atom that closed it.
        assertSame(m.getAtom(0), m.getBond(2).getAtom1());
        assertSame(m.getAtom(2), m.getBond(2).getAtom2());
        // Bond 9 is the %12 closure, starting at atom 6, the first atom of the four-ring.
        assertSame(m.getAtom(6), m.getBond(9).getAtom1());
        // Different bond orders written on the two ends of one closure are an error.
        assertThrows(MolFormatException.class, () -> read("C=1CC-1"));
    }

    @Test
    void aromaticAtomsGetAromaticImplicitBonds() throws IOException {
        Molecule m = read("Cc1ccccc1-c1cccc1");
        // Bonds between two aromatic atoms default to aromatic (4) and all others to single,
        // including the explicit - between the two rings: 1 + 6 + 1 + 5 = 13 bonds.
        assertArrayEquals(new int[] {1, 4, 4, 4, 4, 4, 4, 1, 4, 4, 4, 4, 4}, bondTypes(m));
        assertEquals(1, m.getAtom(8).getImplicitHcount());
        // An explicit : makes the bond aromatic even between aliphatic atoms.
        assertArrayEquals(new int[] {2, 1, 1, 4}, bondTypes(read("C=C(C)C:C")));
    }

    @Test
    void queryAtomsAndName() throws IOException {
        // * is any atom, [n,as,p] is a list, ~ is read as single, and the text after the space
        // becomes the molecule's name.
        Molecule m = read("*[n,as,p]~[#23,#24] some name");
        assertEquals(MolAtom.ANY, m.getAtom(0).getAtno());
        assertEquals(MolAtom.LIST, m.getAtom(1).getAtno());
        assertArrayEquals(new int[] {7, 33, 15}, m.getAtom(1).getList());
        assertArrayEquals(new int[] {23, 24}, m.getAtom(2).getList());
        assertEquals(MolBond.SINGLE, m.getBond(1).getType());
        assertEquals("some name", m.getName());
    }

    @Test
    void badSyntax() {
        // The cases are an unclosed ring, unbalanced or empty branches, unknown elements, a
        // trailing dot or bond, an unterminated bracket, a ring opened and closed on the same
        // atom, and an unterminated extension block.
        String[] bad = {"C1CC", "C(", "C)", "C((C))", "[Xx]", "Q", "CC.", "C=", "[C", "C11", "C |$a"};
        for (String s : bad) {
            assertThrows(MolFormatException.class, () -> read(s), s);
        }
    }
}
