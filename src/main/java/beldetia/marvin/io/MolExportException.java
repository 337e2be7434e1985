/*
 * A checked exception for failed exports, built from a message, a cause, or both.
 */
package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be exported.
 */
public class MolExportException extends Exception {

    public MolExportException(String message) {
        super(message);
    }

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Takes its message from the cause's toString.
     */
    public MolExportException(Throwable cause) {
        super(cause);
    }
}
