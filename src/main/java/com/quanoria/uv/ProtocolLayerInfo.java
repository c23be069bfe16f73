/*
 * Holds a fixed snapshot of byte and packet counters for a connection. It is stamped with the time
 * at which it was built. A copy constructor duplicates a snapshot and keeps its original time.
 */
package com.quanoria.uv;

/**
 * Statistics of a connection's protocol layer, taken at one moment.
 */
public final class ProtocolLayerInfo {
    /**
     * When the statistics were taken, in milliseconds since the epoch.
     */
    public final long timestamp;
    /**
     * These are totals counted by the protocol layer itself.
     */
    public final long readBytes;
    public final long writtenBytes;
    public final long readPackets;
    public final long writtenPackets;
    /**
     * Bytes counted by the transport below, or -1 when not known.
     */
    public final long transportReadBytes;
    public final long transportWrittenBytes;

    public ProtocolLayerInfo(final long readBytes, final long writtenBytes, final long readPackets, final long writtenPackets) {
        // The transport counters get -1 when the transport below gives none.
        this(readBytes, writtenBytes, readPackets, writtenPackets, -1, -1);
    }

    public ProtocolLayerInfo(final long readBytes, final long writtenBytes, final long readPackets, final long writtenPackets,
            final long transportReadBytes, final long transportWrittenBytes) {
        // The time is taken at construction, so it marks when these counters were read.
        this.timestamp = System.currentTimeMillis();
        this.readBytes = readBytes;
        this.writtenBytes = writtenBytes;
        this.readPackets = readPackets;
        this.writtenPackets = writtenPackets;
        this.transportReadBytes = transportReadBytes;
        this.transportWrittenBytes = transportWrittenBytes;
    }

    /**
     * The copy keeps the source's timestamp rather than taking a new one.
     */
    public ProtocolLayerInfo(final ProtocolLayerInfo info) {
        this.timestamp = info.timestamp;
        this.readBytes = info.readBytes;
        this.writtenBytes = info.writtenBytes;
        this.readPackets = info.readPackets;
        this.writtenPackets = info.writtenPackets;
        this.transportReadBytes = info.transportReadBytes;
        this.transportWrittenBytes = info.transportWrittenBytes;
    }

    @Override
    public String toString() {
        // The timestamp is left out. Each pair is shown as read/written.
        return "ProtocolLayerInfo [bytes " + readBytes + "/" + writtenBytes + ", packets " + readPackets + "/" + writtenPackets
                + ", transport bytes " + transportReadBytes + "/" + transportWrittenBytes + "]";
    }
}
