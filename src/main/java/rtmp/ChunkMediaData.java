package rtmp;

import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Media data backed by a chunk.
 */
public final class ChunkMediaData extends MediaData {

    private static final long serialVersionUID = 1L;

    /** The chunk providing the media bytes. */
    private final ChunkWriter chunk;

    /** Cached tag value. */
    private int cachedTag = -1;

    /**
     * Construct the media data.
     *
     * @param chunk
     *            The Chunk to use as the media data
     */
    public ChunkMediaData(ChunkWriter chunk) {
        // The super constructor receives the header timestamp. For format 0 chunks, the same value
        // is also stored into timestamp directly here.
        super(chunk.header.timestamp);
        if (chunk.format == 0) {
            timestamp = chunk.header.timestamp;
        }
        this.chunk = chunk;
    }

    @Override
    public int size() {
        return chunk.getChunkSize();
    }

    @Override
    public int tag() {
        // The tag is the first byte of the chunk stream, read once and cached. A failed read
        // leaves -1, so the next call tries again.
        if (cachedTag < 0) {
            try {
                return cachedTag = chunk.getInputStream().read();
            } catch (Exception e) {
                // the tag stays uncached
            }
        }
        return cachedTag;
    }

    @Override
    public InputStream read() throws IOException {
        return chunk.getInputStream();
     }

    @Override
    public int write(OutputStream out, int srcPos, int len) throws IOException {
        return chunk.write(out, srcPos, len);
    }

}
