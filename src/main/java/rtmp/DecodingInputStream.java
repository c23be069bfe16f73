/*
 * An InputStream that counts down a byte budget as it reads or skips from another stream and
 * reports end of stream once the budget reaches zero, even if the stream below has more.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from another stream, so a reader cannot run past the end
 * of one message or tag.
 */
public final class DecodingInputStream extends InputStream {
    private final InputStream in;
    private int remaining;

    public DecodingInputStream(final InputStream in, final int length) {
        this.in = in;
        this.remaining = length;
    }

    @Override
    public int available() {
        // This reports the bytes left in the budget, not what the stream below has ready.
        return remaining;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        final int value = in.read();
        if (value >= 0) {
            remaining--;
        }
        return value;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // The request is capped at the budget so no byte past the limit is consumed.
        final int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public long skip(final long n) throws IOException {
        // The stream below may skip less than asked: skips on, or reads, until done or at its end.
        final int start = remaining;
        // Example: with 5 bytes remaining, skip(8) stops at the limit and returns 5.
        while (remaining > 0 && start - remaining < n) {
            final long skipped = in.skip(Math.min(n - (start - remaining), remaining));
            if (skipped > 0) {
                remaining -= (int) skipped;
            } else if (read() < 0) {
                break;
            }
        }
        return start - remaining;
    }
}
