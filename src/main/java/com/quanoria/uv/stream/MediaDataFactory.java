/*
 * Builds MediaData values from byte arrays, wraps an existing MediaData with an extra leading
 * payload, and reads a MediaData's payload back out as a ByteArray for comparing, hex dumping and
 * copying. A whole-payload read of a MediaDataByteArray returns its own payload field, while any
 * other MediaData is read through its read() or write() stream into a buffer. equals, toHexString
 * and the prepend fallback all go through these payload-reading helpers.
 */
package com.quanoria.uv.stream;

import rtmp.ByteArrayMediaData;
import rtmp.ByteUtils;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.DataInputStream;
import java.util.List;

public class MediaDataFactory {

    /**
     * The tag of the result is the first byte of bytes, or 0 when bytes is empty, as set by the
     * MediaDataByteArray constructor.
     */
    public static MediaData create(int rtime, byte[] bytes) {
        return new MediaDataByteArray(rtime, bytes);
    }

    public static MediaData create(int rtime, com.quanoria.io.ByteArray data) {
        return new MediaDataByteArray(rtime, data);
    }

    public static MediaData create(int rtime, long timestamp, com.quanoria.io.ByteArray data) {
        return new MediaDataByteArray(rtime, timestamp, data);
    }

    /**
     * Unlike the shorter overloads, this one sets the tag explicitly instead of taking it from the
     * first payload byte.
     */
    public static MediaData create(int rtime, long timestamp, int tag, com.quanoria.io.ByteArray data) {
        return new MediaDataByteArray(rtime, timestamp, tag, data);
    }

    public static MediaData create(int rtime, long timestamp, int tag, com.quanoria.io.ByteArray[] descendants) {
       return new ByteArrayMediaData(rtime, timestamp, tag, descendants);
    }

    /**
     * Copies the list into an array of exactly data.size() entries, keeping list order as chunk
     * order.
     */
    public static MediaData create(int rtime, long timestamp, int tag, List<com.quanoria.io.ByteArray> data) {
        return create(rtime, timestamp, tag, data.toArray(new com.quanoria.io.ByteArray[data.size()]));
    }

    /**
     * Keeps the tag of mediaData, so prepending does not change what tag() reports.
     */
    public static MediaData create(com.quanoria.io.ByteArray payload, MediaData mediaData) {
        return create(mediaData.tag(), payload, mediaData);
    }
    
    /**
     * The result keeps mediaData's rtime and timestamp, takes the given tag, and has payload as
     * its first chunk; mediaData itself is not modified.
     */
    public static MediaData create(int tag, com.quanoria.io.ByteArray payload, MediaData mediaData) {
        MediaData newMediaData;
        
        if (mediaData instanceof MediaDataByteArray) {
            // optimization for simple case
            MediaDataByteArray currentMediaData = (MediaDataByteArray) mediaData;
            newMediaData = new ByteArrayMediaData(currentMediaData.rtime, currentMediaData.timestamp, tag, new com.quanoria.io.ByteArray[] { payload , currentMediaData.payload});
        
        } else if (mediaData instanceof ByteArrayMediaData) {
            // prepend payload to the descendants
            ByteArrayMediaData currentMediaData = (ByteArrayMediaData) mediaData;
            // One slot longer than the existing chunks so payload can go first: chunks [A, B]
            // become [payload, A, B].
            com.quanoria.io.ByteArray[] newChunks = new com.quanoria.io.ByteArray[currentMediaData.chunks.length + 1];
            newChunks[0] = payload;
            System.arraycopy(currentMediaData.chunks, 0, newChunks, 1, currentMediaData.chunks.length);
            newMediaData = new ByteArrayMediaData(currentMediaData.rtime, currentMediaData.timestamp, tag, newChunks);
        
        } else {
            // combine normalized data with new payload
            newMediaData = new ByteArrayMediaData(mediaData.rtime, mediaData.timestamp, tag, new com.quanoria.io.ByteArray[] { payload, getMediaDataPayload(mediaData) });
        }
           
        return newMediaData;
    }
    
    /**
     * Sizes are compared first, so items of differing length return false without reading either
     * payload.
     */
    public static boolean equals(MediaData mediaData1, MediaData mediaData2) {
        if (mediaData1.size() != mediaData2.size()) {
            return false;
        }
        
        com.quanoria.io.ByteArray payload1 = getMediaDataPayload(mediaData1);
        com.quanoria.io.ByteArray payload2 = getMediaDataPayload(mediaData2);
        
        return payload1.equals(payload2);
    }

    /**
     * Arrays match only when they have the same length and each pair at the same index matches
     * under the single-item equals.
     */
    public static boolean equals(MediaData[] a, MediaData[] b) {
        if (a.length != b.length) {
            return false;
        }

        int j;
        for (j = 0; j < a.length; j++) {
            if (!equals(a[j], b[j])) {
                return false;
            }
        }

        return true;
    }
    
    public static com.quanoria.io.ByteArray getMediaDataPayload(MediaData mediaData) {
        return getMediaDataPayload(mediaData, null, 0);
    }

    /**
     * For other MediaData kinds, size bytes are read into buf at offset. A new buffer of size + 4
     * bytes at offset 0 is used when buf is null or offset + size reaches its length: a length of
     * 100, offset 90 and size 10 give 100 >= 100 and a fresh 14-byte buffer.
     */
    public static com.quanoria.io.ByteArray getMediaDataPayload(MediaData mediaData, byte[] buf, int offset) {
        com.quanoria.io.ByteArray payload;
        
        if (mediaData instanceof MediaDataByteArray) {
            payload = ((MediaDataByteArray) mediaData).payload;
            
        } else {        
            int size = mediaData.size();
            
            if (buf == null || buf != null && offset + size >= buf.length) {
                buf = new byte[size + 4];
                offset = 0;
            }
            
            try {
                new DataInputStream(mediaData.read()).readFully(buf, offset, size);
            } catch (Throwable err) {
                err.printStackTrace();
            }
            
            payload = new com.quanoria.io.ByteArray(buf, offset, size);
        }
        
        return payload;
    }

    
    /**
     * length is clamped to what lies past offset and never drops below zero: size 50, offset 40
     * and length 20 give 10, and offset 60 gives 0.
     */
    public static com.quanoria.io.ByteArray getMediaDataPayload(MediaData mediaData, int offset, int length, byte[] buf, int bufOffset) {
        length = Math.max(0, Math.min(length, mediaData.size() - offset));

        if (buf == null || buf != null && bufOffset + length >= buf.length) {
            buf = new byte[length + 4];
            bufOffset = 0;
        }

        // A MediaDataByteArray is copied straight from its backing array into buf, so the result
        // is a copy rather than the payload itself.
        if (mediaData instanceof MediaDataByteArray) {
            com.quanoria.io.ByteArray payload = ((MediaDataByteArray) mediaData).payload;
            System.arraycopy(payload.array, payload.offset + offset, buf, bufOffset, length);
            
        } else {        
            try {
                mediaData.write(new ByteArrayOutputStream(buf, bufOffset), offset, length);
                
            } catch (Throwable err) {
                err.printStackTrace();
            }
        }

        return new com.quanoria.io.ByteArray(buf, bufOffset, length);
    }

    /**
     * Sums into a long so that many large items do not overflow an int total.
     */
    public static long size(MediaData[] mediaDatas) {
        long size = 0;
        
        for (MediaData mediaData : mediaDatas) {
            size += mediaData.size();
        }

        return size;
    }

    public static String toHexString(byte[] array) {
        return ByteUtils.toHex(new com.quanoria.io.ByteArray(array));
    }

    public static String toHexString(com.quanoria.io.ByteArray byteArray) {
        return ByteUtils.toHex(byteArray);
    }

    public static String toHexString(MediaData mediaData) {
        return ByteUtils.toHex(getMediaDataPayload(mediaData));
    }
}
