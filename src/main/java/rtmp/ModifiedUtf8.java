/*
 * Stream integer and text codecs used by HandshakeIO. Every read pulls single bytes through
 * readByte, which turns end of stream into EOFException. Every write relies on OutputStream.write
 * keeping only the low 8 bits of its argument.
 */
package rtmp;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Integer helpers in network order (and little-endian where named) over streams, and UTF-8 text.
 */
public final class ModifiedUtf8 {

    public static int readShort(final InputStream in) throws IOException {
        // Java evaluates the left operand first, so the high byte is read before the low one.
        return (readByte(in) << 8) + readByte(in);
    }

    public static int readShortLittleEndian(final InputStream in) throws IOException {
        // The low byte comes first in the stream.
        return readByte(in) + (readByte(in) << 8);
    }

    public static int readInt(final InputStream in) throws IOException {
        // Can be negative. For example, FF FF FF FF reads as -1.
        return (readShort(in) << 16) + readShort(in);
    }

    public static void writeShort(final OutputStream out, final int value) throws IOException {
        // value >>> 8 gives the high byte; write keeps only its low 8 bits.
        out.write(value >>> 8);
        out.write(value);
    }

    public static void writeShortLittleEndian(final OutputStream out, final int value) throws IOException {
        out.write(value);
        out.write(value >>> 8);
    }

    /**
     * Three bytes, big-endian.
     */
    public static void writeMedium(final OutputStream out, final int value) throws IOException {
        out.write(value >>> 16);
        writeShort(out, value);
    }

    public static void writeInt(final OutputStream out, final int value) throws IOException {
        writeShort(out, value >>> 16);
        writeShort(out, value);
    }

    public static void writeIntLittleEndian(final OutputStream out, final int value) throws IOException {
        writeShortLittleEndian(out, value);
        // The low 16 bits go out first, each half itself little-endian.
        writeShortLittleEndian(out, value >>> 16);
    }

    public static void putInt(final byte[] array, final int offset, final int value) {
        HandshakeIO.writeInt32(array, offset, value);
    }

    /**
     * Reads length bytes and decodes them as UTF-8.
     */
    public static String readUtf(final DataInput in, final int length) throws IOException {
        final byte[] bytes = new byte[length];
        // readFully throws EOFException if fewer than length bytes remain.
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static int readByte(final InputStream in) throws IOException {
        // read returns -1 at end of stream, which is turned into an exception instead of leaking
        // -1 into the arithmetic.
        final int value = in.read();
        if (value < 0) {
            throw new EOFException();
        }
        return value;
    }

    private ModifiedUtf8() {
    }
}
