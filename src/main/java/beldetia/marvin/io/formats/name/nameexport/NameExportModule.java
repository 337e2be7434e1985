/*
 * Exports each molecule as one line of name text. open restores the shared Options and this
 * module's own flags to their defaults, parseOption reads the option string one option at a time,
 * and convert produces each line. Because Options is static, the choices made by parseOption stay
 * in effect until the next open.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.List;

/** 
 * Exports molecules as chemical names, one name per line.<br>
 * Supported options:<br>
 *   <code>i</code> (IUPAC), <code>t</code> (traditional), <code>u</code> (unicode), <code>ascii</code>,<br>
 *   <code>+dict</code>, <code>-dict</code>, <code>common</code>, <code>all</code>,<br>
 *   <code>ignoreErrors</code> (an empty line is written for molecules that cannot be named),<br>
 *   <code>source</code> (the name stored in the molecule is written),<br>
 *   <code>timeout=</code><i>seconds</i>.<br>
 */

public class NameExportModule extends MolExportModule implements Licensable  {
    /**
     * Every value returned by convert ends with this separator, even when the name is empty.
     */
    public final static char nameSeparator = '\n';
    private String licenseEnvironment = "";
    /**
     * -1 is the default timeout and is passed unchanged to IUPACNamer.generateName.
     */
    private int timeout = -1;
    private boolean ignoreErrors = false;
    private boolean sourceNames = false;
    
	public NameExportModule() {
	}

    protected void getOptionDescriptors(String indent, String ext, List options) {
    }

    public Object convert(Molecule molecule) throws MolExportException {
        // A molecule with no atoms gives a line holding only the separator, and no naming is
        // attempted.
        if (molecule.getAtomCount() == 0) {
            return String.valueOf(nameSeparator);
        } else if (sourceNames) {
            return molecule.getName() + nameSeparator;
        } else {
            String name;
            try {
                name = IUPACNamer.generateName(molecule, timeout, true, licenseEnvironment);
            } catch (IUPACNamer.Error e) {
                // With ignoreErrors, a naming error yields an empty name, so the output line holds
                // only the separator.
                if (ignoreErrors) {
                    name = "";
                } else {
                    throw e;
                }
            }
            return name + nameSeparator;
        }
    }

    public boolean isCleanable() {
        return false;
    }

    @Override
    public Object open(String resultFormat, MPropertyContainer pc) throws MolExportException {
        // Options is static, so without this reset the choices from an earlier export would stay
        // in effect for this one.
        Options.resetToDefault();
        ignoreErrors = false;
        sourceNames = false;
        timeout = -1;
        return super.open(resultFormat, pc);
    }

    @Override
    protected int parseOption(String optionString, int i) throws IllegalArgumentException {
        // The named options are matched as prefixes of the rest of the string, and each returns
        // the index just past its word.
        String optionName = optionString.substring(i);
        if (optionName.startsWith("+dict")) {
            Options.traditionalFullNames = true;
            return i + "+dict".length();
        } else if (optionName.startsWith("-dict")) {
            Options.traditionalFullNames = false;
            Options.noDict = true;
            return i + "-dict".length();
        } else if (optionName.startsWith("common")) {
            Options.common = true;
            return i + "common".length();
        } else if (optionName.startsWith("all")) {
            Options.all = true;
            return i + "all".length();
        } else if (optionName.startsWith("ignoreErrors")) {
            ignoreErrors = true;
            return i + "ignoreErrors".length();
        } else if (optionName.startsWith("source")) {
            sourceNames = true;
            return i + "source".length();
        } else if (optionName.startsWith("ascii")) {
            Options.unicode = false;
            return i + "ascii".length();
        }
        // The superclass is tried before the single letters, so any of its options beginning with
        // i, t or u takes priority; an unchanged index means it did not recognise the text.
        int isuper = super.parseOption(optionString, i);
        if (isuper != i) {
            return isuper;
        } else {
            switch (optionString.charAt(i)) {
            case 'i': 
                Options.IUPAC();
                return i + 1;
            case 't': 
                // For "ascii,timeout=5" at i=6, end falls back to the length 15, the number is
                // read from index 14 to 15, timeout becomes 5, and 15 is returned.
                if (optionString.substring(i).startsWith("timeout=")) {
                    try {
                        int end = optionString.indexOf(',', i);
                        if (end == -1) {
                            end = optionString.length();
                        }
                        timeout = Integer.parseInt(optionString.substring(i + "timeout=".length(), end));
                        return end;
                    } catch (Throwable t) {
                        return i;
                    }
                }
                Options.traditional();
                return i + 1;
            case 'u': 
                Options.unicode = true;
                return i + 1;
            }
            // Returning i unchanged tells the caller that no option was recognised at this
            // position.
            return i;
        }
    }

    
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure to Name Plugin");
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
}
