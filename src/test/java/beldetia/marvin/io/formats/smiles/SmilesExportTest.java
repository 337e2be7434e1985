/*
 * Round-trip tests for SMILES output: a molecule read with MolImporter, written with
 * toFormat("smiles") and read back must give the same description. describe reduces a molecule to
 * a sorted list of atom and bond strings, so output with the atoms in another order still compares
 * equal. The tests also cover reactions and refused format names.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SmilesExportTest {

    static Molecule read(String smiles) throws IOException {
        // Turns the text into bytes with the platform default charset. The same helper reads
        // reaction SMILES with ">", which come back as RxnMolecule.
        return new MolImporter(new ByteArrayInputStream(smiles.getBytes())).read();
    }

    /** Atoms, charges, isotopes, H counts and bonds, in a form independent of atom order. */
    static String describe(Molecule m) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // Each atom is written as atno/charge/mass/implicit H/bond count.
            parts.add(a.getAtno() + "/" + a.getCharge() + "/" + a.getMassno() + "/" + a.getImplicitHcount()
                    + "/" + a.getBondCount());
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int x = b.getAtom1().getAtno(), y = b.getAtom2().getAtno();
            // The element pair is put in ascending order so a bond reads the same from either end;
            // with single bonds typed 1, a C–O bond gives 6-8:1.
            parts.add(Math.min(x, y) + "-" + Math.max(x, y) + ":" + b.getType());
        }
        // Sorting removes any dependence on atom and bond order in the comparison.
        java.util.Collections.sort(parts);
        return parts.toString();
    }

    @Test
    void writtenSmilesReadsBackTheSameMolecule() throws IOException {
        for (String s : new String[] {"CCO", "CC[NH3+]", "[13CH4]", "c1ccccc1", "[Na+].[Cl-]",
                "OC(=O)c1ccc2ccccc2c1", "C1CC2CCC1C2", "c1cc[nH]c1", "C=CC#N"}) {
            Molecule m = read(s);
            String written = m.toFormat("smiles");
            assertEquals(describe(m), describe(read(written)), s + " written as " + written);
        }
        // On top of the round trip, this input must come out exactly as it was written.
        assertEquals("CC[NH3+]", read("CC[NH3+]").toFormat("smiles"));
    }

    @Test
    void reactionWrittenAsReactantsAgentsProducts() throws IOException {
        RxnMolecule r = (RxnMolecule) read("CC(=O)O.OCC>[H+]>CC(=O)OCC.O");
        String written = r.toFormat("smiles");
        RxnMolecule back = (RxnMolecule) read(written);
        // The three counts are compared as one list, so a failure shows all of them along with the
        // written text.
        assertEquals(List.of(2, 1, 2), List.of(back.getReactantCount(), back.getAgentCount(), back.getProductCount()),
                written);
        assertEquals(describe(r.getProduct(0)), describe(back.getProduct(0)), written);
        assertEquals(describe(r.getAgent(0)), describe(back.getAgent(0)), written);
    }

    @Test
    void unknownFormatOrOptionIsRefused() throws IOException {
        Molecule m = read("CCO");
        // An unknown format name is refused with that name in the message, and an unknown option
        // after the colon is refused too.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> m.toFormat("mol2"));
        assertEquals(true, e.getMessage().contains("mol2"));
        assertThrows(IllegalArgumentException.class, () -> m.toFormat("smiles:q"));
    }
}
