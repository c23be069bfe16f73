/*
 * Small helpers for ByteArray slices: a summed length and a hex dump.
 */
package rtmp;

import com.quanoria.io.ByteArray;

public final class ByteUtils {

    /**
     * The sum is a long, so many int lengths cannot overflow it; an empty array gives 0.
     */
    public static long totalLength(final ByteArray[] chunks) {
        long length = 0;
        for (final ByteArray chunk : chunks) {
            length += chunk.length;
        }
        return length;
    }

    /**
     * Two lower-case hex digits per byte, e.g. "0a1b".
     */
    public static String toHex(final ByteArray bytes) {
        final StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (int i = bytes.offset; i < bytes.offset + bytes.length; i++) {
            // Each byte is printed high nibble first; the mask keeps one nibble even though
            // shifting a negative byte sign-extends it.
            sb.append(Character.forDigit((bytes.array[i] >> 4) & 0x0F, 16)).append(Character.forDigit(bytes.array[i] & 0x0F, 16));
        }
        return sb.toString();
    }

    private ByteUtils() {
    }
}
