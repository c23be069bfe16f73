/*
 * MediaData backed by a single ByteArray; its size, its input stream and its range writes all work
 * on that array's offset and length.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaDataByteArray extends MediaData {

    private static final long serialVersionUID = 1L;

    public final int tag;
    public final com.quanoria.io.ByteArray payload;

    /**
     * The tag is the first payload byte, or 0 for an empty payload.
     */
    public MediaDataByteArray(int rtime, com.quanoria.io.ByteArray data) {
        super(rtime);

        this.payload = data;
        // Masking with 0xFF keeps the tag in the range 0 to 255, even for negative bytes.
        this.tag = data.length > 0 ? data.array[data.offset] & 0xFF : 0;
    }

    public MediaDataByteArray(int rtime, byte[] bytes) {
       this(rtime, new com.quanoria.io.ByteArray(bytes));
    }

    public MediaDataByteArray(int rtime, long timestamp, com.quanoria.io.ByteArray data) {
        super(rtime, timestamp);

        this.payload = data;
        this.tag = data.length > 0 ? data.array[data.offset] & 0xFF : 0;
    }

    /**
     * rtime and timestamp are both 0, so hasAbsoluteTimestamp reports true.
     */
    public MediaDataByteArray(com.quanoria.io.ByteArray data) {
        this(0, 0, data);
    }

    /**
     * The only constructor that accepts an explicit tag.
     */
    public MediaDataByteArray(int rtime, long timestamp, int tag, com.quanoria.io.ByteArray data) {
        super(rtime, timestamp);

        this.payload = data;
        this.tag = tag;
    }

    @Override
    public int size() {
        return payload.length;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public InputStream read() throws IOException {
        return new com.quanoria.io.ByteArrayInputStream(payload);
    }

    @Override
    public int write(OutputStream out, int offset, int length) throws IOException {
        // Writes at most what remains after offset: a 10-byte payload with offset 4 and length 100
        // writes 6 bytes.
        int len = Math.min(payload.length - offset, length);

        out.write(payload.array, payload.offset + offset, len);

        return len;
    }  
}
