package rtmp;

import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A chunk that contains an entire media packet.
 */
public final class MediaChunk extends ChunkWriter {

    /** The media data that will be sent. */
    public final MediaData media;

    /**
     * Constructor
     * 
     * @param header
     *            chunk header
     * @param mediaData
     *            media data
     */
    public MediaChunk(Header header, MediaData mediaData) {
        super(header);
        media = mediaData;
        // The header length is fixed from the media size at construction and is not updated if the
        // media size changes later.
        this.header.length = media.size();
    }

    /** {@inheritDoc} */
    @Override
    public int getChunkSize() {
        return media.size();
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getInputStream() throws IOException {
        return media.read();
    }

    /** {@inheritDoc} */
    @Override
    public int write(OutputStream out, int pos, int len) throws IOException {
        // pos and len go straight to the media data, which decides how much is written.
        return media.write(out, pos, len);
    }

}
