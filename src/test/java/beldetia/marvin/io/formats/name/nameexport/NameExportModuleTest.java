/*
 * Tests the name export path: Molecule.toFormat with a "name" format, the module's option string
 * parsed into the static Options, the retained-name lookup, the namer's fallback text and the
 * time-limited task wrapper. Options is static state shared by every test here, so each test's
 * changes are undone after it.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.NameExport;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NameExportModuleTest {

    /**
     * open sets static fields such as unicode, noDict and traditionalFullNames, and resetting them
     * after every test keeps one test's flags from reaching the next.
     */
    @AfterEach
    void resetOptions() {
        Options.resetToDefault();
    }

    @Test
    void nameFormatGoesThroughTheModule() {
        // An empty molecule gives only the newline and never reaches the namer, so no licence
        // exception is raised here.
        assertEquals("\n", new Molecule().toFormat("name"));
        Molecule ethanol = Util.moleculeFromSmiles("CCO ethanol");
        // With the source option, the title read after the SMILES is written out as the name,
        // again without calling the namer.
        assertEquals("ethanol\n", ethanol.toFormat("name:source"));
        // Without source the namer runs, and the test expects its licence check to throw.
        assertThrows(LicenseException.class, () -> ethanol.toFormat("name"));
        assertThrows(IllegalArgumentException.class, () -> ethanol.toFormat("name:bogus"));
    }

    @Test
    void optionsTakeEffect() throws Exception {
        NameExportModule module = new NameExportModule();
        // Options follow the colon, separated by commas: "u" turns on unicode and "-dict" turns on
        // noDict, which is why the retained-name lookup below gives null.
        module.open("name:timeout=30,u,ignoreErrors,-dict,source", null);
        assertTrue(Options.unicode);
        assertTrue(Options.noDict);
        assertNull(RetainedFullName.lookupFullName("ethyne"));
        // an empty molecule is never named, whatever the options
        assertEquals("\n", module.convert(new Molecule()));
        Molecule ethanol = Util.moleculeFromSmiles("CCO ethanol");
        assertEquals("ethanol\n", module.convert(ethanol));

        // a new open drops the source option: the name goes to the namer again
        module.open("name:t", null);
        assertThrows(LicenseException.class, () -> module.convert(ethanol));
        assertFalse(Options.noDict);
        // The single option "t" turns on traditional full names and clears noDict, so retained
        // names such as acetylene for ethyne are found again.
        assertTrue(Options.traditionalFullNames);
        assertEquals("acetylene", RetainedFullName.lookupFullName("ethyne"));
        assertEquals("toluene", RetainedFullName.lookupFullName("methylbenzene"));

        // NameExport, opened on its own, writes into the same shared Options as the module.
        NameExport export = new NameExport();
        export.open("name:u", null);
        assertTrue(Options.unicode);
        assertEquals("\n", export.convert(new Molecule()));
    }

    @Test
    void placeholderWhenTheNamerFails() throws IUPACNamer.Error {
        // a query atom cannot be named: the fallback gives its SMILES
        String name = IUPACNamerThread.generateName(Util.moleculeFromSmiles("C*"), 0, false);
        assertTrue(name.startsWith("NO NAME: "), name);
        // The placeholder is the fixed prefix followed by the SMILES of the molecule, here C*.
        assertEquals("NO NAME: C*", name);
    }

    @Test
    void finishedTaskGivesItsResultAgain() throws InterruptedException {
        // The task finishes at once, and a second getResult must give the same value as the first.
        TimeLimitedTask task = new TimeLimitedTask(5000, () -> "done");
        assertEquals("done", task.getResult());
        assertEquals("done", task.getResult());
    }
}
