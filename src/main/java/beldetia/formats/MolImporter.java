package beldetia.formats;

import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads molecules from a stream, one SMILES line each.
 */
public class MolImporter {
    private final BufferedReader reader;
    private final SmilesImport importer;

    /**
     * Reads SMILES lines; an extended (CXSMILES) block after a SMILES is read too.
     */
    public MolImporter(InputStream in) {
        this(in, new CxsmilesImport());
    }

    /**
     * @param format "smiles": plain SMILES, an extended block after it is skipped
     * @throws IllegalArgumentException for other formats
     */
    public MolImporter(InputStream in, String format) {
        this(in, smilesImport(format));
    }

    private MolImporter(InputStream in, SmilesImport importer) {
        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        this.importer = importer;
    }

    private static SmilesImport smilesImport(String format) {
        if (!"smiles".equalsIgnoreCase(format)) {
            throw new IllegalArgumentException("unsupported format: " + format);
        }
        return new SmilesImport();
    }

    /**
     * Returns the molecule of the next non-empty line, or null at the end of the input: an
     * {@link RxnMolecule} for a reaction ({@code >} in the SMILES), an {@link RgMolecule} for a
     * molecule with R-group atoms.
     * @throws MolFormatException when the line is not a valid SMILES
     */
    public Molecule read() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() > 0) {
                Molecule mol = line.split("\\s")[0].indexOf('>') >= 0 ? new RxnMolecule() : new Molecule();
                importer.readMol(line, mol);
                for (int i = 0; i < mol.getAtomCount() && !mol.isReaction(); i++) {
                    if (mol.getAtom(i).getAtno() == MolAtom.RGROUP) {
                        mol = new RgMolecule();
                        importer.readMol(line, mol);
                        break;
                    }
                }
                return mol;
            }
        }
        return null;
    }
}
