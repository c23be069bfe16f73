/*
 * Holds a timestamped byte block, optionally with separate timestamped header and body blocks. It
 * also carries chunk stream and verification references that are transient and so are not
 * serialized.
 */
package rtmp;

import java.io.Serializable;

/**
 * Timestamped data blocks with their transient chunk streams.
 */

public final class RtmpPacket implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final byte CHANNEL_COMMAND = 0x03;
    public static final byte CHANNEL_DATA = 0x06;
    public static final int HANDSHAKE_SIZE = 1536;
    
    public long timestamp;
    public byte[] data;
    public long headerTimestamp;
    public byte[] headerData;
    public long bodyTimestamp;
    public byte[] bodyData;
    
    /**
     * After deserialization these three are null, because serialization skips transient fields.
     */
    public transient RtmpChunkStream inChunkStream = null;
    public transient RtmpChunkStream outChunkStream = null;
    public transient byte[] swfVerification = null;
    
    /**
     * Leaves both the header and body timestamps 0 and their arrays null.
     */
    public RtmpPacket(long timestamp, byte[] data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    public RtmpPacket(long timestamp, byte[] data, long extendedHeaderTimestamp, byte[] headerData, long bodyTimestamp, byte[] bodyData) {
        this.timestamp = timestamp;
        this.data = data;
        
        // The extendedHeaderTimestamp argument is stored as headerTimestamp.
        this.headerTimestamp = extendedHeaderTimestamp;
        this.headerData = headerData;
        this.bodyTimestamp = bodyTimestamp;
        this.bodyData = bodyData;
    }

    public RtmpPacket() {
        super();
    }

}
