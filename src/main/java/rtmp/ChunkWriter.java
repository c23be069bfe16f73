/*
 * Describes an RTMP chunk header and is the base for writers that emit chunk data from one.
 * Header's constructors choose the header format from the fields the caller supplies. The forms
 * that take a previous header copy its length, type id and stream id. A ChunkWriter keeps its
 * Header and a copy of that header's format, and subclasses report their chunk size and write a
 * slice of their data.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Writes chunks described by a {@link Header}.
 * <p>
 *
 */
public abstract class ChunkWriter {

    public static final class Header implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Each constructor other than the no-argument one fixes one of these formats to match the
         * fields it fills.
         */
        public static final byte FORMAT_FULL = 0x00;
        public static final byte FORMAT_SAME_STREAM = 0x01;
        public static final byte FORMAT_SAME_LENGTH = 0x02;
        public static final byte FORMAT_TIMESTAMP_ONLY = 0x03;

        public int format;
        public int channelId;
        public int timestamp;
        public int length;
        public int typeId;
        public int streamId;

        private Header(int format, int channelId, int timestamp, int contentLength, int contentType, int streamId) {
            this.format = format;
            this.channelId = channelId;
            this.timestamp = timestamp;
            this.length = contentLength;
            this.typeId = contentType;
            this.streamId = streamId;
        }
        
        public Header(int channelId, int timestamp, int contentLength, int contentType, int streamId) {
            this(FORMAT_FULL, channelId, timestamp, contentLength, contentType, streamId);
        }
        
        /**
         * A byte type argument selects this overload over the five-argument ones, and the stream
         * id is set to 0 rather than copied.
         */
        public Header(int channelId, int timestamp, int contentLength, byte contentType) {
            this(FORMAT_SAME_STREAM, channelId, timestamp, contentLength, contentType, 0);
        }
        
        public Header(int channelId, int timestamp, int contentLength, int contentType, Header last) {
            this(FORMAT_SAME_STREAM, channelId, timestamp, contentLength, contentType, last.streamId);
        }        

        public Header(int channelId, int timestamp) {
            this(FORMAT_SAME_LENGTH, channelId, timestamp, 0, 0, 0);
        }

        /**
         * Keeps the previous header's length, type id and stream id, so only the timestamp is new;
         * the form without last leaves those three at 0.
         */
        public Header(int channelId, int timestamp, Header last) {
            this(FORMAT_SAME_LENGTH, channelId, timestamp, last.length, last.typeId, last.streamId);
        }
        
        public Header(int channelId) {
            this(FORMAT_TIMESTAMP_ONLY, channelId, 0, 0, 0, 0);
        }        
        
        public Header(int channelId, Header last) {
            this(FORMAT_TIMESTAMP_ONLY, channelId, 0, last.length, last.typeId, last.streamId);
        }        
        
        /**
         * Leaves every field 0, which makes the format FORMAT_FULL.
         */
        public Header() {
        }
        
        @Override
        public boolean equals(final Object obj) {
            if(obj == null) return false;
            if(obj == this) return true;
            if(!(obj instanceof Header)) return false;
            final Header other = (Header)obj;
            if(this.format != other.format) return false;
            if(this.channelId != other.channelId) return false; 
            if(this.timestamp != other.timestamp) return false; 
            if(this.length != other.length) return false; 
            if(this.typeId != other.typeId) return false; 
            if(this.streamId != other.streamId) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Sums only three of the six fields, which stays consistent with equals; a header of
            // format 1 and type 8 and one of format 0 and type 9 with the same length share a
            // hash.
            return format + typeId + length;
        }

        @Override
        public String toString() {
            return "Header [" + format + "," + channelId + "," + timestamp + "," + length + "," + typeId + "," + streamId + "]";
        }
        
    }

    public final int format;
    public final Header header;

    public ChunkWriter(final Header header) {
        // format is copied once here, so a later change to header.format is not seen through this
        // field.
        this.format = header.format;
        this.header = header;
    }
    
    /**
     * Returns null unless a subclass overrides it.
     */
    public InputStream getInputStream() throws IOException {
        return null;
    }
    
    public abstract int getChunkSize();

    public abstract int write(final OutputStream output, final int offset, final int length) throws IOException;

}
