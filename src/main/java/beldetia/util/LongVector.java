/*
 * Appends longs to an array that starts at ten slots and doubles when full; toArray returns a copy
 * trimmed to the count.
 */
package beldetia.util;

import java.util.Arrays;

/**
 * A growable array of longs.
 */
public class LongVector {
    private long[] data = new long[10];
    private int size;

    public void add(long value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public long[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
