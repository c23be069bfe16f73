/*
 * Message-authentication contract: data is written in as bytes, then getBytes yields the digest.
 */
package rtmp;

public interface Mac
{
    public String getName();

    public int getSize();

    public Mac getNext();

    // Write Methods

    public void writeByte(final byte b);

    public void writeBytes(final byte[] data, final int offset, final int length);

    public byte[] getBytes();
}
