/*
 * Writes DataOutput values straight into a caller's array, bounded by a capacity, and hands back
 * what was written as a ByteArray over that same array. A private OutputStream keeps the write
 * position and checks the bounds. The counter inherited from DataOutputStream gives the number of
 * bytes written.
 */
package com.quanoria.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Writes in place into a given array, from a start offset up to a limit, with the big-endian
 * DataOutput methods. A write past the limit throws IndexOutOfBoundsException, so a caller can
 * retry with a larger array.
 */
public final class ByteArrayOutputStream extends DataOutputStream {
    private final byte[] array;
    private final int start;

    public ByteArrayOutputStream(final byte[] array) {
        this(array, 0);
    }

    public ByteArrayOutputStream(final byte[] array, final int offset) {
        this(array, offset, array.length - offset);
    }

    public ByteArrayOutputStream(final ByteArray array) {
        this(array.array, array.offset, array.length);
    }

    private ByteArrayOutputStream(final byte[] array, final int offset, final int capacity) {
        super(new OutputStream() {
            // The position starts at the range's offset, not at zero, so every index is absolute
            // within the array.
            private int position = offset;

            @Override
            public void write(final int b) {
                // The limit is offset + capacity. With offset 4 and capacity 8, the last byte that
                // can be written is at index 11.
                if (position >= offset + capacity) {
                    throw new IndexOutOfBoundsException("Buffer of " + capacity + " bytes is full");
                }
                array[position++] = (byte) b;
            }

            @Override
            public void write(final byte[] b, final int off, final int len) {
                // A block that does not fit is rejected whole, before any copying, so nothing is
                // written for it.
                if (len > offset + capacity - position) {
                    throw new IndexOutOfBoundsException("Buffer of " + capacity + " bytes is full");
                }
                System.arraycopy(b, off, array, position, len);
                position += len;
            }
        });
        this.array = array;
        this.start = offset;
    }

    /**
     * Bytes written since the start offset.
     */
    public int getWritten() {
        // This is the count kept by DataOutputStream for writes that succeeded. It starts at zero,
        // not at the offset.
        return size();
    }

    /**
     * The written range, starting at the start offset.
     */
    public ByteArray getArray() {
        // The returned range shares this stream's array, so any later writes show through it.
        return new ByteArray(array, start, size());
    }
}
