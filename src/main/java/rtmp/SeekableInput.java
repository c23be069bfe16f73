/*
 * Base for inputs that can report and move their read position; subclasses get helpers to clamp
 * available() and to check seek targets.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream with a known length and a read position that can be moved.
 */
public abstract class SeekableInput extends InputStream {

    public abstract long getPosition() throws IOException;

    public abstract long getLength() throws IOException;

    public abstract void seek(long position) throws IOException;

    /**
     * A remaining byte count as an int, capped at Integer.MAX_VALUE and never below 0.
     */
    protected final int available(final long remaining) {
        // For example, 5,000,000,000 remaining gives Integer.MAX_VALUE, and -3 gives 0.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, remaining));
    }

    protected final void checkSeekPosition(final long position, final long length) throws IOException {
        // position equal to length is allowed and places the read position at the end.
        if (position < 0 || position > length) {
            throw new IOException("Seek position " + position + " is outside 0.." + length);
        }
    }
}
