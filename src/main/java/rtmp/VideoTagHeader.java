/*
 * Splits an FLV video tag's first byte into its two four-bit fields.
 */
package rtmp;

/**
 * The first byte of an FLV video tag: frame type in the high nibble, codec id in the low one.
 */
public final class VideoTagHeader {

    public static int codecId(final int tag) {
        return tag & 0x0F;
    }

    public static int frameType(final int tag) {
        // For example, 0x27 gives frame type 2 and codec 7.
        return (tag >> 4) & 0x0F;
    }

    private VideoTagHeader() {
    }
}
