package rtmp;

import com.quanoria.uv.ProtocolLayerInfo;

import java.util.Arrays;

/**
 * Contains equality checks for handshakes, chunk headers and layer statistics.
 */
public final class MessageComparisons {

    /**
     * Compares two RtmpPackets for equality.
     *
     * @param a
     *            RtmpPacket
     * @param b
     *            RtmpPacket
     * @return true if equal, false otherwise
     */
    public static boolean sameHandshake(RtmpPacket a, RtmpPacket b) {
        // All three timestamps and all three byte blocks must match. Arrays.equals counts two null
        // arrays as equal, and null as different from any array.
        if (a.timestamp != b.timestamp) {
            return false;
        }
        if (a.headerTimestamp != b.headerTimestamp) {
            return false;
        }
        if (a.bodyTimestamp != b.bodyTimestamp) {
            return false;
        }
        if (!Arrays.equals(a.data, b.data)) {
            return false;
        }
        if (!Arrays.equals(a.headerData, b.headerData)) {
            return false;
        }
        if (!Arrays.equals(a.bodyData, b.bodyData)) {
            return false;
        }
        return true;
    }

    /**
     * Compares two chunk headers for equality.
     *
     * @param a
     *            chunk header
     * @param b
     *            chunk header
     * @return true if equal, false otherwise
     */
    public static boolean sameChunkHeader(ChunkWriter.Header a, ChunkWriter.Header b) {
        // Timestamp and format are not compared, so headers that differ only in those count as the
        // same.
        if (a.channelId != b.channelId) {
            return false;
        }
        if (a.typeId != b.typeId) {
            return false;
        }
        if (a.length != b.length) {
            return false;
        }
        if (a.streamId != b.streamId) {
            return false;
        }
        return true;
    }

    /**
     * Compares two protocol layer info objects for equality.
     *
     * @param a
     *            protocol layer statistics
     * @param b
     *            protocol layer statistics
     * @return true if equal, false otherwise
     */
    public static boolean sameLayerInfo(ProtocolLayerInfo a, ProtocolLayerInfo b) {
        // The timestamp is compared too, so two snapshots taken at different times differ even
        // when every counter is equal.
        if (a.timestamp != b.timestamp) {
            return false;
        }
        if (a.readBytes != b.readBytes) {
            return false;
        }
        if (a.writtenBytes != b.writtenBytes) {
            return false;
        }
        if (a.readPackets != b.readPackets) {
            return false;
        }
        if (a.writtenPackets != b.writtenPackets) {
            return false;
        }
        if (a.transportReadBytes != b.transportReadBytes) {
            return false;
        }
        if (a.transportWrittenBytes != b.transportWrittenBytes) {
            return false;
        }
        return true;
    }

    /** Default constructor. */
    private MessageComparisons() {
        // not used
    }
}
