package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Base class of the export modules: one for each output format, driven through
 * {@link Molecule#toFormat(String)}.
 */
public abstract class MolExportModule {

    public MolExportModule() {
    }

    /**
     * Starts an export. The options after "format:" are read by {@link #parseOption} until the
     * string is used up; an option nothing consumes is refused.
     * @return a header to write before the molecules, or null
     */
    public Object open(String format, MPropertyContainer props) throws MolExportException {
        int colon = format.indexOf(':');
        String opts = colon < 0 ? "" : format.substring(colon + 1);
        int i = 0;
        while (i < opts.length()) {
            int next = parseOption(opts, i);
            if (next <= i) {
                int end = opts.indexOf(',', i);
                throw new IllegalArgumentException("Unknown option: " + opts.substring(i, end < 0 ? opts.length() : end));
            }
            i = next;
        }
        return null;
    }

    /**
     * Consumes the option at index i and returns the index after it, or i when it is not an
     * option of this module. The base consumes the comma between options.
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        return opts.charAt(i) == ',' ? i + 1 : i;
    }

    /**
     * Converts a molecule to the output format.
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Adds the descriptions of the module's options to the list.
     */
    protected void getOptionDescriptors(String indent, String ext, List options) {
    }

    /**
     * True when the module wants clean coordinates before export.
     */
    public boolean isCleanable() {
        return true;
    }
}
