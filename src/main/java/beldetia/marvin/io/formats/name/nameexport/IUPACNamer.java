package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Generates the IUPAC <em>Preferred name</em> of a given molecule.
 */
public class IUPACNamer {
    /**
     * Generates the IUPAC Preferred name corresponding to a provided input molecule.
     * @param molecule Input molecule to be converted into an IUPAC name.
     * @throws IUPACNamer.Error if the name cannot be generated
     */
    public static String generateName(Molecule molecule)
            throws IUPACNamer.Error
    {
        return generateName(molecule, "");
    }

    /**
     *  @param license the license string
     * @throws IUPACNamer.Error see {@link #generateName(Molecule)}
     */
    public static String generateName(Molecule molecule, String license)
            throws IUPACNamer.Error
    {
        return generateName(molecule, -1, true, license);
    }

    /**
     * Generates the IUPAC Preferred name corresponding to a provided input molecule.
     * @param timeout timeout in seconds, -1 for the default of 20 seconds
     * @param plainRoman whether the result should contain plain characters only
     * @throws IUPACNamer.Error if the name cannot be generated
     */
    public static String generateName(Molecule molecule, int timeout, boolean plainRoman)
            throws IUPACNamer.Error
    {
        return generateName(molecule, timeout, plainRoman, "");
    }

    /**
     * @throws IUPACNamer.Error see {@link #generateName(Molecule, int, boolean)}
     */
    public static String generateName(Molecule molecule, int timeout, boolean plainRoman, String license)
            throws IUPACNamer.Error
    {
        checkLicense(license);
        // default timeout 20 seconds
        if (timeout == -1) {
            timeout = 20;
        }
        return IUPACNamerThread.generateName(molecule, timeout, plainRoman);
    }

    private static void checkLicense(String license) throws LicenseException
    {
        LicenseHandler.checkLicense("IUPAC Naming Plugin", license);
    }

    public static String generateNameFromSmiles(String smiles)
            throws IUPACNamer.Error
    {
        Molecule molecule = Util.moleculeFromSmiles(smiles);
        if (molecule == null) {
            throw new IUPACNamer.Error("Invalid SMILES string");
        }
        return generateName(molecule);
    }

    public static void main(String[] args) {
        boolean debug = false;
        boolean reconstitute = false;
        int argIndex = 0;
        while (argIndex < args.length && args[argIndex].charAt(0) == '-') {
            String s = args[argIndex];
            if (s.equals("-smiles")) {
                reconstitute = true;
            } else {
                System.out.println("Unknown option: " + s);
            }
            argIndex++;
        }

        if (debug) {
            System.out.println("IUPAC Preferred Name calculator\n");
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        try {
            String s;
            while ((s = br.readLine()) != null) {
                try {
                    Molecule molecule = Util.moleculeFromSmiles(s);
                    if (molecule == null) {
                        System.out.println("Invalid SMILES string");
                        continue;
                    }
                    long before = System.currentTimeMillis();
                    String name = generateName(molecule, 0, !reconstitute);
                    if (reconstitute) {
                        System.out.println(s + " \"" + name + "\"");
                    } else {
                        System.out.println(name);
                    }
                    long time = System.currentTimeMillis() - before;
                    if (debug) {
                        System.out.println("Generation time: " + time + "ms");
                    }
                } catch (Throwable thr) {
                    System.out.println("Could not generate name:");
                    thr.printStackTrace(System.out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static class Error extends MolExportException {
        Error(String msg, Throwable thr)
        {
            super(msg + ": " + thr, thr);
        }
        Error(String msg)
        {
            super(msg);
        }
    }

    public static class TimeoutError extends Error {
        public final int timeout;

        TimeoutError(int seconds)
        {
            super("Timeout after " + seconds + "s while computing name");
            this.timeout = seconds;
        }
    }

    public static class UnsupportedError extends RuntimeException {
        UnsupportedError(String msg)
        {
            super("Naming is not supported on this structure: " + msg);
        }
    }
}
