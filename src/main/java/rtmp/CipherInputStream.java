/*
 * An InputStream that reads from another stream and passes each chunk through an RtmpChunkStream,
 * changing the bytes in place before the caller sees them.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Deciphers the bytes read from another stream.
 */
public final class CipherInputStream extends InputStream {
    private final InputStream in;
    private final RtmpChunkStream cipher;

    public CipherInputStream(final InputStream in, final RtmpChunkStream cipher) {
        this.in = in;
        this.cipher = cipher;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public int read() throws IOException {
        final byte[] b = new byte[1];
        // A read that returns zero or end of stream is reported as -1.
        return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int n = in.read(b, off, len);
        if (n > 0) {
            // Only the n bytes actually read are passed through the cipher, with the same buffer
            // and offset as source and target.
            cipher.encrypt(b, off, b, off, n);
        }
        return n;
    }
}
