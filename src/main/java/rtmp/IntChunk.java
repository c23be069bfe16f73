package rtmp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Used as the source of an integer to send as a chunk.
 */
public final class IntChunk extends ChunkWriter {

    /** The integer value to be written out. */
    public final int value;

    /**
     * Constructor
     * 
     * @param header
     *            chunk header
     * @param content
     *            the integer being written
     */
    public IntChunk(Header header, int content) {
        super(header);
        value = content;
        // The header length is forced to 4 so it matches getChunkSize.
        this.header.length = 4;
    }

    /** {@inheritDoc} */
    @Override
    public int getChunkSize() {
        return 4;
    }

    /** {@inheritDoc} */
    @Override
    public int write(OutputStream out, int pos, int len) throws IOException {
        // Written big-endian, e.g. 0x01020304 goes out as 01 02 03 04. pos and len are ignored,
        // and all four bytes are always written.
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write((value >>> 0) & 0xFF);
        return getChunkSize();
    }

}
