/*
 * Holds reference molecules parsed from CXSMILES text. Each subclass passes its string to the
 * constructor, which reads it into structure using one shared parser and rethrows an IOException
 * as a runtime exception.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * A helper class holding special molecules.
 */
public class SpecialPart {

    static class Ferrocene extends SpecialPart {

        Ferrocene() {
            super("*[#23,#24,#26,#27,#28,#44,#76]*.[#6]-c1cccc1.[#6]-c1cccc1 |m:0:4.5.6.7.8,2:10.11.12.13.14,COORDINATE:0.0,1.1|");
        }
    }

    Molecule structure;

    /**
     * Declared before specialParts so it is initialized first; in the other order it would still
     * be null when Ferrocene is built.
     */
    private static CxsmilesImport parser = new CxsmilesImport();

    static SpecialPart[] specialParts = {
        new Ferrocene()
    };

    public static void find(final Molecule molecule) {
    }

    SpecialPart(final String smiles) {
        structure = new Molecule();
        try {
            parser.readMol(smiles, structure);
        } catch (IOException e) {
            throw JavaLangUtil.newRuntimeException(e);
        }
    }
}
