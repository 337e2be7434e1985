/*
 * Keeps ints in a backing array that grows on demand, with size counting the slots in use; slots
 * past size may hold stale values, so index checks go against size and setSize zero-fills what it
 * exposes. The Vector-style names such as elementAt, addElement and removeAllElements only forward
 * to get, add and clear.
 */
package beldetia.util;

import java.util.Arrays;

/**
 * A growable array of ints.
 */
public class IntVector implements Cloneable {
    private int[] data;
    private int size;

    public IntVector() {
        this(10);
    }

    public IntVector(int capacity) {
        // A zero or negative capacity becomes 1, so the allocation never gets a negative size.
        data = new int[Math.max(capacity, 1)];
    }

    public int size() {
        return size;
    }

    public int get(int i) {
        // Only the upper bound is tested here; a negative index fails on the array access itself,
        // also with ArrayIndexOutOfBoundsException.
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public int elementAt(int i) {
        return get(i);
    }

    public void set(int i, int value) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        data[i] = value;
    }

    private void grow(int min) {
        if (min > data.length) {
            // Grows to at least min and at least double the length: with 10 slots, adding the 11th
            // element gives 20, while addAll of 25 onto 10 gives 35.
            data = Arrays.copyOf(data, Math.max(min, data.length * 2));
        }
    }

    public void add(int value) {
        grow(size + 1);
        data[size++] = value;
    }

    public void addElement(int value) {
        add(value);
    }

    /**
     * Inserts the value at the given index.
     */
    public void add(int index, int value) {
        // An index equal to size is allowed and appends; growing comes before the shift so the
        // moved tail has room.
        if (index > size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        grow(size + 1);
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }

    public void addAll(IntVector v) {
        grow(size + v.size);
        System.arraycopy(v.data, 0, data, size, v.size);
        size += v.size;
    }

    /**
     * Removes the element at the given index and returns it.
     */
    public int remove(int index) {
        int value = get(index);
        // get runs first, so an index at or past size throws before anything moves.
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
        return value;
    }

    public void removeElementAt(int index) {
        remove(index);
    }

    public int removeLast() {
        // On an empty vector this calls remove(-1), which throws from the array access.
        return remove(size - 1);
    }

    public void clear() {
        size = 0;
    }

    public void removeAllElements() {
        clear();
    }

    public int indexOf(int value) {
        return indexOf(value, 0);
    }

    /**
     * Returns the first index at or after from that holds the value, or -1.
     */
    public int indexOf(int value, int from) {
        for (int i = from; i < size; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int count(int value) {
        int n = 0;
        for (int i = 0; i < size; i++) {
            n += data[i] == value ? 1 : 0;
        }
        return n;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    public void reverse() {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            int t = data[i];
            data[i] = data[j];
            data[j] = t;
        }
    }

    /**
     * True when the vector holds at least two different values.
     */
    public boolean hasSeveralValues() {
        // Compares each later element with the first; empty and one-element vectors give false.
        for (int i = 1; i < size; i++) {
            if (data[i] != data[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Truncates the vector or pads it with zeros.
     */
    public void setSize(int newSize) {
        grow(newSize);
        if (newSize > size) {
            // Needed because clear and earlier truncation leave old values in the slots about to
            // be exposed.
            Arrays.fill(data, size, newSize, 0);
        }
        size = newSize;
    }

    public Object clone() {
        try {
            IntVector v = (IntVector) super.clone();
            // The backing array is copied so later writes to the clone and to the original do not
            // reach each other.
            v.data = data.clone();
            return v;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
