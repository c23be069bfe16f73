/*
 * Builds ProtocolLayerInfo values either from a bandwidth monitor's totals or from a datagram
 * connector's monitor and packet counters. It also holds fixed messages for transport failures.
 */
package rtmp;

import com.quanoria.uv.ProtocolLayerInfo;

/**
 * Converts monitor or essential connection info into protocol layer DTO.
 *
 */
public final class ProtocolLayerInfos {

    public static final String READ_ERROR_MESSAGE = "Failed to read bytes from the transport input stream";
    public static final String WRITE_ERROR_MESSAGE = "Failed to write bytes to the transport output stream";
    public static final String CONNECTION_CLOSE_MESSAGE = "Closed because of header 'Connection: close'";

    public static ProtocolLayerInfo fromMonitor(BandwidthMonitor bandwidth, long readPackets, long writtenPackets) {
        // When no inbound acknowledgement has been counted, the shorter constructor is used and
        // the acknowledged totals are left out.
        if (bandwidth.getInAcknowledged() == 0L) {
            return new ProtocolLayerInfo(bandwidth.getBytesIn(), bandwidth.getBytesOut(), readPackets, writtenPackets);
        }
        return new ProtocolLayerInfo(bandwidth.getBytesIn(), bandwidth.getBytesOut(), readPackets, writtenPackets, bandwidth.getInAcknowledged(), bandwidth.getOutAcknowledged());
    }

    public static ProtocolLayerInfo fromDatagram(final DatagramTransport connector) {
        final BandwidthMonitor bandwidth = connector.getBandwidth();
        // The first two slots get the acknowledged totals here, not the raw byte counts that
        // fromMonitor passes.
        return new ProtocolLayerInfo(bandwidth.getInAcknowledged(), bandwidth.getOutAcknowledged(), connector.getInCounter(), connector.getOutCounter());
    }

    private ProtocolLayerInfos() {
        super();
    }
}
