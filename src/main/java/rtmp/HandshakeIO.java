/*
 * Integer and text codecs shared by the handshake and packet code. Array writers put bytes at an
 * offset and return the count written, so callers can advance a cursor. Stream methods delegate to
 * ModifiedUtf8. Several names (UI24, UI32, NalSize) are aliases for the same routine. readBlock
 * fills a fixed-size block from a stream within a total deadline.
 */
package rtmp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads whole handshake blocks, and integers of 16, 24 and 32 bits from arrays and streams:
 * big-endian unless the name ends in LE.
 */
public final class HandshakeIO {

    /**
     * Reads exactly length bytes, asking available() before each read, and gives up with an
     * IOException when the bytes have not all arrived within timeoutMs.
     */
    public static byte[] readBlock(final InputStream in, final int length, final int timeoutMs) throws IOException {
        final byte[] block = new byte[length];
        // The deadline is set once, so timeoutMs bounds the whole block, not each read.
        final long deadline = System.currentTimeMillis() + timeoutMs;
        int read = 0;
        while (read < length) {
            final int available = in.available();
            if (available > 0) {
                // Asks for no more than is available or still missing, so read need not block.
                final int n = in.read(block, read, Math.min(available, length - read));
                if (n < 0) {
                    throw new EOFException("Connection closed after " + read + " of " + length + " bytes");
                }
                read += n;
            } else if (System.currentTimeMillis() > deadline) {
                throw new IOException("Timeout: " + read + " of " + length + " bytes read in " + timeoutMs + " ms");
            } else {
                // Waits 5 ms between polls while nothing has arrived.
                Threads.sleep(5);
            }
        }
        return block;
    }

    public static int readUInt16(final byte[] b, final int offset) {
        // Masking drops sign extension. For example, bytes 01 02 give 258.
        return ((b[offset] & 0xFF) << 8) + (b[offset + 1] & 0xFF);
    }

    public static int readUInt16LE(final byte[] b, final int offset) {
        return (b[offset] & 0xFF) + ((b[offset + 1] & 0xFF) << 8);
    }

    public static int readUInt24(final byte[] b, final int offset) {
        // For example, bytes 01 02 03 give 66051.
        return ((b[offset] & 0xFF) << 16) + readUInt16(b, offset + 1);
    }

    public static int readUI24(final byte[] b, final int offset) {
        return readUInt24(b, offset);
    }

    public static int readInt32(final byte[] b, final int offset) {
        // The shift can overflow into the sign bit. For example, FF FF FF FF gives 0xFFFF << 16 =
        // -65536, plus 65535 = -1.
        return (readUInt16(b, offset) << 16) + readUInt16(b, offset + 2);
    }

    public static int readInt32LE(final byte[] b, final int offset) {
        // The first byte is least significant. For example, 01 00 00 00 gives 1.
        return readUInt16LE(b, offset) + (readUInt16LE(b, offset + 2) << 16);
    }

    /**
     * The 4-byte big-endian length in front of a NAL unit.
     */
    public static int readNalSize(final byte[] b, final int offset) {
        return readInt32(b, offset);
    }

    public static int readUInt24(final InputStream in) throws IOException {
        // ModifiedUtf8.readByte throws EOFException if the stream ends inside the three bytes.
        return (ModifiedUtf8.readByte(in) << 16) + ModifiedUtf8.readShort(in);
    }

    public static int readUI24(final InputStream in) throws IOException {
        return readUInt24(in);
    }

    public static int readInt32(final InputStream in) throws IOException {
        return ModifiedUtf8.readInt(in);
    }

    public static int readUI32(final InputStream in) throws IOException {
        return readInt32(in);
    }

    public static String readString(final byte[] b, final int offset, final int length) {
        // Decodes exactly length bytes, with no terminator search.
        return new String(b, offset, length, StandardCharsets.UTF_8);
    }

    public static int writeUInt16(final byte[] b, final int offset, final int value) {
        // The byte casts keep the low 8 bits. For example, 0x12345 is written as 23 45.
        b[offset] = (byte) (value >>> 8);
        b[offset + 1] = (byte) value;
        return 2;
    }

    public static int writeUInt24(final byte[] b, final int offset, final int value) {
        b[offset] = (byte) (value >>> 16);
        // Returns 3: the high byte plus the two from writeUInt16.
        return 1 + writeUInt16(b, offset + 1, value);
    }

    public static int writeUI24(final byte[] b, final int offset, final int value) {
        return writeUInt24(b, offset, value);
    }

    public static int writeInt32(final byte[] b, final int offset, final int value) {
        // Returns 4, so callers can move the cursor past the int.
        writeUInt16(b, offset, value >>> 16);
        return 2 + writeUInt16(b, offset + 2, value);
    }

    public static int writeUI32(final byte[] b, final int offset, final int value) {
        return writeInt32(b, offset, value);
    }

    public static int writeInt32LE(final byte[] b, final int offset, final int value) {
        for (int i = 0; i < 4; i++) {
            // Least significant byte first. For example, 0x01020304 is written as 04 03 02 01.
            b[offset + i] = (byte) (value >>> (8 * i));
        }
        return 4;
    }

    public static int writeNalSize(final byte[] b, final int offset, final int value) {
        return writeInt32(b, offset, value);
    }

    /**
     * Writes the UTF-8 bytes of the text and returns their count.
     */
    public static int writeString(final byte[] b, final int offset, final String text) {
        // The count is in bytes, not characters: "é" writes 2. The caller must size b to fit.
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, b, offset, bytes.length);
        return bytes.length;
    }

    public static void writeUI24(final OutputStream out, final int value) throws IOException {
        ModifiedUtf8.writeMedium(out, value);
    }

    public static void writeUI32(final OutputStream out, final int value) throws IOException {
        ModifiedUtf8.writeInt(out, value);
    }

    private HandshakeIO() {
    }
}
