/*
 * Adapts the JDK byte stream so that it reads from a ByteArray range, or from an offset to the end
 * of an array.
 */
package com.quanoria.io;

/**
 * Reads a range of a byte array; available() is exactly the number of unread bytes.
 */
public final class ByteArrayInputStream extends java.io.ByteArrayInputStream {

    public ByteArrayInputStream(final ByteArray bytes) {
        super(bytes.array, bytes.offset, bytes.length);
    }

    public ByteArrayInputStream(final byte[] bytes, final int offset) {
        // The length is the rest of the array after the offset. For example, a 10-byte array read
        // from offset 4 gives 6 readable bytes.
        super(bytes, offset, bytes.length - offset);
    }

    public ByteArrayInputStream(final byte[] bytes, final int offset, final int length) {
        super(bytes, offset, length);
    }
}
