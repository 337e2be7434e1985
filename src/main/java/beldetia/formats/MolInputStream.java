/*
 * Passes every byte read, and the close call, straight through to the wrapped stream without
 * changing the data.
 */
package beldetia.formats;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream of molecules, read through a {@link MolImporter}.
 */
public class MolInputStream extends InputStream {
    private final InputStream in;

    public MolInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    /**
     * Reads a whole span from the wrapped stream in one call, instead of the byte-by-byte loop
     * InputStream would otherwise use.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        in.close();
    }
}
