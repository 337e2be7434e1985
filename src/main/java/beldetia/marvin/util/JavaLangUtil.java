package beldetia.marvin.util;

import java.util.BitSet;

/**
 * Helpers for java.lang and java.util.
 */
public class JavaLangUtil {

    /**
     * Wraps a throwable into an unchecked exception, keeping it as the cause.
     */
    public static RuntimeException newRuntimeException(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }

    public static int nextSetBit(BitSet set, int from) {
        return set.nextSetBit(from);
    }
}
