/*
 * Feeds SMILES text to MolImporter, one structure per line, and checks that read returns molecules
 * with their names, null at the end, MolFormatException on malformed lines, extended fields parsed
 * by default but skipped under the "smiles" format, and reactions as RxnMolecule with their parts.
 */
package beldetia.formats;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MolImporterTest {

    static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    void oneMoleculePerLineThenNull() throws IOException {
        // The blank line is skipped and spaces around the second SMILES do not matter; once input
        // runs out every read gives null.
        MolImporter in = new MolImporter(text("CCO ethanol\n\n  c1ccccc1  \n"));
        Molecule m = in.read();
        assertEquals(3, m.getAtomCount());
        assertEquals("ethanol", m.getName());
        assertEquals(6, in.read().getAtomCount());
        assertNull(in.read());
        assertNull(in.read());
    }

    @Test
    void emptyInputGivesNull() throws IOException {
        assertNull(new MolImporter(text("")).read());
        assertNull(new MolImporter(text("\n \n"), "smiles").read());
    }

    @Test
    void badLineThrows() throws IOException {
        // After CC come an unclosed ring, an unclosed branch and an unknown element, and each of
        // the next three reads throws.
        MolImporter in = new MolImporter(text("CC\nC1CC\nC(\n[Xx]\n"));
        in.read();
        assertThrows(MolFormatException.class, in::read);
        assertThrows(MolFormatException.class, in::read);
        assertThrows(MolFormatException.class, in::read);
        assertThrows(MolFormatException.class, () -> new MolImporter(text("CC |x|")).read());
    }

    @Test
    void plainSmilesSkipsTheExtendedBlock() throws IOException {
        String cx = "CC |$a;b$,x| ethane";
        // Under the "smiles" format the whole extended block is skipped, aliases included, yet the
        // name after it is kept; the default import below is given the block without its x field.
        Molecule m = new MolImporter(new MolInputStream(text(cx)), "smiles").read();
        assertNull(m.getAtom(0).getAliasstr());
        assertEquals("ethane", m.getName());
        m = new MolImporter(text("CC |$a;b$| ethane")).read();
        assertEquals("b", m.getAtom(1).getAliasstr());
        assertEquals("ethane", m.getName());
    }

    static RxnMolecule reaction(String s, int reactants, int agents, int products, int atoms) throws IOException {
        RxnMolecule r = (RxnMolecule) new MolImporter(text(s)).read();
        assertEquals(List.of(reactants, agents, products, atoms),
                List.of(r.getReactantCount(), r.getAgentCount(), r.getProductCount(), r.getAtomCount()), s);
        return r;
    }

    @Test
    void reactionsWithTheirExtendedFields() throws IOException {
        reaction("CCO>>CC=O", 1, 0, 1, 6);
        RxnMolecule r = reaction("CC(=O)O.OCC>[H+]>CC(=O)OCC.O", 2, 1, 2, 15);
        // Atoms are numbered reactants, then products, then agents: the 7 reactant atoms are 0 to
        // 6, ethyl acetate takes 7 to 12, water 13 and the proton 14.
        assertEquals(List.of(r.getReactant(0).getAtom(0), r.getProduct(1).getAtom(0), r.getAgent(0).getAtom(0)),
                List.of(r.getAtom(0), r.getAtom(13), r.getAtom(14)), "reactants, products, agents");
        // f:0.1 joins both reactant fragments into one 7-atom reactant, so alias entry 7, Ac,
        // lands on the first product atom.
        r = reaction("CC(=O)O.OCC>>CC(=O)OCC.O |$;;;;;;;Ac;;;;;;$,f:0.1|", 1, 0, 2, 14);
        assertEquals(7, r.getReactant(0).getAtomCount());
        assertEquals("Ac", r.getProduct(0).getAtom(0).getAliasstr());
        // The alias list follows written order (reactant, agent, product), so entry 2 names the
        // product oxygen and the agent nitrogen gets none.
        r = reaction("C>N>O |$;;Pr$|", 1, 1, 1, 3);
        assertEquals("Pr", r.getProduct(0).getAtom(0).getAliasstr());
        assertNull(r.getAgent(0).getAtom(0).getAliasstr());
        assertThrows(MolFormatException.class, () -> new MolImporter(text("C>C>C>C")).read());
    }
}
