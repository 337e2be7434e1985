package beldetia.formats;

import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MolImporterTest {

    static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    void oneMoleculePerLineThenNull() throws IOException {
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
        Molecule m = new MolImporter(new MolInputStream(text(cx)), "smiles").read();
        assertNull(m.getAtom(0).getAliasstr());
        assertEquals("ethane", m.getName());
        m = new MolImporter(text("CC |$a;b$| ethane")).read();
        assertEquals("b", m.getAtom(1).getAliasstr());
        assertEquals("ethane", m.getName());
    }
}
