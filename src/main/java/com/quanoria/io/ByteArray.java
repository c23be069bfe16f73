/*
 * Describes a view of a byte range without copying it, and compares and hashes only the bytes
 * inside that range. Two views over different arrays or offsets are therefore equal when their
 * bytes match, so they can be used as map keys by content.
 */
package com.quanoria.io;

import java.util.Arrays;

/**
 * A range of a byte array: the bytes from offset to offset + length. The array is shared, not
 * copied. Two ranges are equal when they hold the same bytes.
 */
public final class ByteArray {
    public final byte[] array;
    public final int offset;
    public final int length;

    public ByteArray(final int length) {
        this(new byte[length]);
    }

    public ByteArray(final byte[] array) {
        this(array, 0, array.length);
    }

    /**
     * The offset and length are not checked here. A range that runs past the array only fails
     * later, in equals or hashCode.
     */
    public ByteArray(final byte[] array, final int offset, final int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ByteArray)) {
            return false;
        }
        final ByteArray other = (ByteArray) obj;
        // A non-ByteArray or a null argument already returned false. Two empty ranges are equal
        // whatever arrays they point into.
        return Arrays.equals(array, offset, offset + length, other.array, other.offset, other.offset + other.length);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (int i = offset; i < offset + length; i++) {
            // This is the same formula as Arrays.hashCode(byte[]), applied to the range only, so
            // it agrees with equals. For example, an empty range gives 1, and the single byte 2
            // gives 31 + 2 = 33.
            hash = 31 * hash + array[i];
        }
        return hash;
    }
}
