/*
 * Runs name generation with NamingCentral on a shared pool of daemon threads, so the caller can
 * stop waiting after a timeout in seconds. generateName either throws on failure or falls back to
 * a "NO NAME" line with the molecule's SMILES. While module loading is in progress, the wait is
 * extended in short rounds. On timeout the task is cancelled with an interrupt, which
 * checkInterrupted turns into a RuntimeException inside the naming thread. If traditional full
 * names are enabled, a dictionary name may be returned in place of a timeout error.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

class S2NTask implements Callable {
    Molecule molecule;
    final State state;

    static String generateName(Molecule molecule, int timeout, boolean throwOnError) throws IUPACNamer.Error {
        try {
            // RuntimeExceptions from either path, including those rethrown from the worker thread,
            // become IUPACNamer.Error, so even the fallback path can throw.
            return throwOnError ? generateNameWithTimeout(molecule, timeout) : generateNameOrFallback(molecule, timeout);
        } catch (RuntimeException e) {
            throw new IUPACNamer.Error("Runtime exception while computing name", e);
        }
    }

    private static String generateNameOrFallback(Molecule molecule, int timeout) {
        try {
            return generateNameWithTimeout(molecule, timeout);
        } catch (IUPACNamer.Error e) {
            return "NO NAME: " + molecule.toFormat("smiles");
        }
    }

    // If current thread is interrupted, it means that the generateNameWithTimeout method has timed out.
    // This method checks interruption, so that the generation process flow can be interrupted.
    static void checkInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            throw new RuntimeException("S2N task was interrupted");
        }
    }

    /**
     * Generates name of the molecule with some timeout.
     * @param molecule
     * @param timeout name generate timeout in seconds
     * @return name of the molecule
     * @throws beldetia.marvin.io.formats.name.nameexport.IUPACNamer.Error
     */
    static String generateNameWithTimeout(Molecule molecule, int timeout) throws IUPACNamer.Error {
        final S2NOptions options = Options.create();
        // Each call builds a fresh State from the current Options, so separate naming runs share
        // no cache or depth.
        final State state = new State(options);

        // A timeout of 0 runs the naming on the calling thread, with no time limit.
        if (timeout == 0) {   // generate without timeout
            return new NamingCentral().generateName(molecule, state);
        }

        try {
            final S2NTask task = new S2NTask(molecule, state);

            final Future future = executor.submit(task);
            try {
                // The first wait lasts the full timeout in seconds.
                return (String) future.get(timeout, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                // Rethrow it
                rethrowCause(e);
            }

            catch (TimeoutException e) {
                // Ignore exception now
            }

            // Each extra round waits timeout*100 ms, so a timeout of 10 gives 1000 ms rounds,
            // repeated for as long as module loading is in progress.
            while (MarvinModule.isModuleLoadingInProgress()) {
                try {
                    return (String) future.get(timeout * 100, TimeUnit.MILLISECONDS);
                } catch (ExecutionException e) {
                    // Rethrow it
                    rethrowCause(e);
                }

                catch (TimeoutException e) {
                    // Ignore exception now
                }
            }

            // Here throw time-out exception
            final String stackTraceAsString = stackTraceToString(task.thread.getStackTrace());
            // cancel(true) interrupts the naming thread, and the stack trace just captured shows
            // where the work stood when time ran out.
            future.cancel(true);
            // A null traditional name means none was found, and the timeout error is thrown.
            if (options.traditionalFullNames) {
                String traditionalName = NamingCentral.traditionalName(molecule);
                if (traditionalName != null) {
                    return traditionalName;
                }
            }
            throw new IUPACNamer.TimeoutError(timeout, stackTraceAsString);
        } catch (InterruptedException e) {
            // This is reached when the calling thread itself is interrupted while waiting.
            throw new IUPACNamer.Error("Name generation interrupted", e);
        }
    }

    /**
     * Handle cause of the main Exception
     * @param e
     * @throws Error re-thrown error
     */
    private static void rethrowCause(ExecutionException e) throws IUPACNamer.Error {
        // Unwraps the worker's failure: naming errors and unchecked exceptions are rethrown as
        // they are, and any other checked cause is wrapped in a RuntimeException.
        Throwable t = e.getCause();
        if (t instanceof IUPACNamer.Error) {
            throw (IUPACNamer.Error) t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t instanceof Error) {
            throw (Error) t;
        } else {
            throw new RuntimeException("Unexpected type of exception", t);
        }
    }

    private static AtomicInteger threadCounter = new AtomicInteger(0);
    /**
     * The cached pool creates threads as needed and numbers them "S2N thread 1", "S2N thread 2"
     * and so on; daemon threads keep a stuck naming job from holding the JVM open.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread thread = new Thread(r, "S2N thread " + threadCounter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private static String stackTraceToString(StackTraceElement[] e) {
        if (e == null) {
            return "Null stack trace";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < e.length; ++i) {
            s.append(e[i]).append('\n');
        }
        return s.toString();
    }


    S2NTask(Molecule molecule, State state) {
        this.molecule = molecule;
        this.state = state;
    }

    /**
     * Set by computeName on the worker thread and read by the timeout path to capture its stack
     * trace.
     */
    private Thread thread;

    public String computeName() throws IUPACNamer.Error {
        thread = Thread.currentThread();
        try {
            return new NamingCentral().generateName(molecule, state);
        } catch (StackOverflowError e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object call() throws Exception {
        return computeName();
    }
}
