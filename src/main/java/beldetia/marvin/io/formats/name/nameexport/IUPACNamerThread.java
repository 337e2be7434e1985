/*
 * Runs name generation for one molecule on a worker thread so the caller can stop waiting after a
 * time limit. The static entry point either rethrows failures or turns them into a fallback
 * string. The worker's run method stores a result, a naming error or a runtime exception in its
 * fields. The waiting caller reads those fields only after join returns and rethrows them in that
 * order. A timeout of zero skips the thread and names synchronously.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

/**
 * Generates a name on a separate thread so that a timeout can be applied.
 */
class IUPACNamerThread extends    Thread
{
    Molecule molecule;
    IUPACNamer.Error error;
    RuntimeException  runtimeError;
    String result;

    static String generateName(Molecule mol, int timeoutSeconds, boolean throwOnError) throws IUPACNamer.Error
    {
        if (throwOnError) {
            return generateNameWithTimeout(mol, timeoutSeconds);
        } else {
            return generateNameOrPlaceholder(mol, timeoutSeconds);
        }
    }

    private static String generateNameOrPlaceholder(Molecule mol, int timeoutSeconds)
    {
        try {
            return generateNameWithTimeout(mol, timeoutSeconds);
        } catch (IUPACNamer.Error ex) {
            // The fallback is the molecule's SMILES after a fixed prefix, so a naming failure or
            // timeout still yields a string.
            return "NO NAME: "+mol.toFormat("smiles");
        }
    }

    static String generateNameWithTimeout(Molecule mol, int timeoutSeconds) throws IUPACNamer.Error
    {
        if (timeoutSeconds == 0) {
            return new NamingCentral().generateName(mol);
        }
        try {
            IUPACNamerThread thread = new IUPACNamerThread(mol);
            thread.start();
            // The limit is given in seconds and join takes milliseconds; for example, 5 seconds
            // becomes 5000 ms.
            thread.join(1000 * timeoutSeconds);
            // While module loading is reported in progress, the wait is extended in steps of one
            // tenth of the limit (500 ms for 5 seconds).
            while (MarvinModule.isModuleLoadingInProgress()) {
                thread.join(100 * timeoutSeconds);
            }
            // If the thread is still alive after all the waits, it is stopped and reported as a
            // timeout carrying the limit in seconds.
            if (thread.isAlive()) {
                thread.stop();
                throw new IUPACNamer.TimeoutError(timeoutSeconds);
            }
            if (thread.error != null) {
                throw thread.error;
            }
            if (thread.runtimeError != null) {
                throw thread.runtimeError;
            }
            return thread.result;
        } catch (InterruptedException e) {
            throw new IUPACNamer.Error("Name generation interrupted", e);
        }
    }


    IUPACNamerThread(Molecule molecule)
    {
        this.molecule = molecule;
    }

    public void run()
    {
        try {
            this.result = new NamingCentral().generateName(this.molecule);
        } catch (IUPACNamer.Error e) {
            this.error = e;
        } catch (RuntimeException e) {
            this.runtimeError = e;
        }
    }
}
