package rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A chunk that simply contains and writes a byte array.
 */
public final class ByteArrayChunk extends ChunkWriter {

    /** Chunk data values. */
    public final byte[] bytes;
    public final int offset;
    public final int length;

    /**
     * Constructor
     *
     * @param header chunk header
     * @param data array to write
     */
    public ByteArrayChunk(Header header, ByteArray data) {
        // The chunk keeps the ByteArray's backing array without copying it, so later changes to
        // that array change what gets written.
        this(header, data.array, data.offset, data.length);
    }

    /**
        Constructor

        @param header - header
        @param arr - array to write
    */
    public ByteArrayChunk(Header header, byte[] arr) {
        this(header, arr, 0, arr.length);
    }

    /**
     * Constructor
     * 
     * @param header
     *            chunk header
     * @param arr
     *            array to write
     * @param pos
     *            offset
     * @param len
     *            number of bytes to write
     */
    public ByteArrayChunk(Header header, byte[] arr, int pos, int len) {
        super(header);
        bytes = arr;
        offset = pos;
        length = len;
    }

    @Override
    public int getChunkSize() {
        return length;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(bytes, offset, length);
    }

    @Override
    public int write(OutputStream out, int srcPos, int len) throws IOException {
        // srcPos is relative to offset, e.g. offset 10 and srcPos 4 write from index 14. The count
        // is capped by the end of the backing array, and the capped count is returned.
        srcPos += offset;
        len = Math.min(bytes.length - srcPos, len);
        out.write(bytes, srcPos, len);
        return len;
    }

}
