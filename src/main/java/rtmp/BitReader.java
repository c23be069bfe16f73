/*
 * Declares a cursor over a bit stream that callers such as the exponential-Golomb decoder in
 * CodecInfo drive through single-bit, multi-bit and byte reads. Peek methods leave the position
 * where it is, so a caller can test bits before it commits to a read.
 */
package rtmp;

/**
 * Positions are counted in bits, so the reader can stop partway through a byte and bitsAvailable
 * need not be a multiple of 8.
 */
public interface BitReader
{
    /**
     * Returns the amount of bits available for reading.
     */
    public int bitsAvailable();

    /**
     * Returns {@code true} if bit reader reached byte boundary and {@code false} otherwise.
     */
    public boolean isByteAligned();

    /**
     * Moves read position to the next byte.
     */
    public void alignToByte();

    /**
     * Returns the current bit without changing the read position.
     */
    public int peekBit();

    /**
     * Reads a single bit and advances the read position.
     */
    public int readBit();

    /**
     * Returns 1-32 bits from the read position without changing it.
     */
    public int peekBits(int length);

    /**
     * Reads a byte at the read position.
     */
    public int readByte();

    /**
     * Reads a certain amount of bits from the elementary stream starting at the read position. The
     * number of bits is specified in {@code count} parameter. {@code readBits} method
     * increments read position after every read so all subsequent read calls read next bit.
     */
    public int readBits(int count);

    /**
     * Skips a certain amount of bits from the read position in the bit stream.
     */
    public void skipBits(int count);
}
