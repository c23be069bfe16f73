/*
 * A running digest to which bytes are written before the result is taken with getBytes.
 */
package rtmp;

public interface Digest
{
    public String getName();

    public int getSize();

    public Digest copy();

    public Digest reset();

    // Write Methods

    public void writeByte(final byte b);

    public void writeBytes(final byte[] data, final int offset, final int length);

    public byte[] getBytes();
}
