package beldetia.marvin.util;

/**
 * Receives the progress of a long calculation. Callers only pass it on; nothing reports to it
 * in this build.
 */
public interface MProgressMonitor {
}
