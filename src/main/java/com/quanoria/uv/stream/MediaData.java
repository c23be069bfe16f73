package com.quanoria.uv.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * An audio/video/metadata chunk.
 *
 */
public abstract class MediaData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * milliseconds elapsed since previous chunk's timestamp.
     */
    public int rtime = -1;
    /**
     * media data timestamp.
     */
    public long timestamp = -1;

    /**
     * Both timing fields start at -1, so an instance built with no arguments reports an absolute
     * timestamp until either field is set.
     */
    public MediaData() {
    }

    public MediaData(int rtime) {
        // The timestamp stays at -1 unless it is set later.
        this.rtime = rtime;
    }

    public MediaData(int rtime, long timestamp) {
        this.rtime = rtime;
        this.timestamp = timestamp;
    }

    /**
     * Returns <code>true</code> if the relative time equals the
     * timestamp.
     * 
     * @return <code>true</code> if the timestamp is absolute
     */
    public boolean hasAbsoluteTimestamp() {
        // The int rtime is widened to long before the compare. An instance that still holds both
        // -1 defaults also returns true.
        return rtime == timestamp;
    }

    /**
     * Returns the size of this media data.
     * 
     * @return the size of this media data
     */
    public abstract int size();

    /**
     * Returns the tag (type) of this media data.
     * 
     * @return the tag of this media data
     */
    public abstract int tag();

    /**
     * Returns an input stream containing the payload of this media
     * data.
     * 
     * @return the input stream
     */
    public abstract InputStream read() throws IOException;

    /**
     * Writes the requested range of octets (the payload of this media
     * data only) into the specified output stream.
     * 
     * @param output
     *            the output stream
     * @param offset
     *            the offset in bytes
     * @param length
     *            the length in bytes
     * @return the actual number of bytes written
     * @exception IOException
     *                thrown by output stream
     */
    public abstract int write(OutputStream output, int offset, int length) throws IOException;

    @Override
    public String toString() {
        return "MediaData [" + size() + " " + rtime + " " + timestamp + "]";
    }
}
