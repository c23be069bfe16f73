package rtmp;

public interface ByteChunkView
{
    public String getName();

    public int getSize();

    public ByteChunkView getNext();

    public ByteChunkView getPrevious();

    // Write Methods

    public void writeByte(final byte b);

    public void writeBytes(final byte[] data, final int offset, final int length);

    public byte[] getBytes();
}
