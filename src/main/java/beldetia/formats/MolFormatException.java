package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when a molecule file or string does not follow its format.
 */
public class MolFormatException extends IOException {
    public MolFormatException(String message) {
        super(message);
    }
}
