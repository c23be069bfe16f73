/*
 * Adds backward movement to BitReader, so parsers can re-read consumed bits.
 */
package rtmp;

public interface SeekableBitReader extends BitReader
{
    /**
     * Moves read position back the given amount of bits.
     */
    public void rewindBits(int length);
}
