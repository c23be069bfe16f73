package rtmp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Map;

/**
 * Defines common interface to handle connection based on datagram protocols
 * like UDP.
 *
 */
public interface DatagramTransport {

    /**
     * Notifies listener on any incoming datagram.
     *
     */
    interface DatagramListener {

        /**
         * Consumes received packet.
         *
         * @param timestamp
         *            incoming time
         * @param packet
         *            buffered packet
         */
        void onPacket(long timestamp, DatagramPacket packet);
    }

    /**
     * No-op implementation for datagram listener.
     *
     */
    class NoOpDatagramListener implements DatagramListener {

        /**
         * Discards every packet, for a transport whose incoming packets are not needed.
         */
        public void onPacket(long timestamp, DatagramPacket packet) {
            // no-op
        }
    }

    /**
     * @return protocol identifier
     */
    String getName();

    /**
     * @return bandwidth monitor
     */
    BandwidthMonitor getBandwidth();

    /**
     * @return in counter
     */
    long getInCounter();

    /**
     * @return out counter
     */
    long getOutCounter();

    /**
     * @return client configuration parameters
     */
    Map<String, Object> getParameters();

    /**
     * @return <tt>true</tt> if input is open
     */
    boolean isOpen();

    /**
     * Sets packet handling listener.
     *
     * @param listener
     *            listener
     * @throws IOException
     *             error setting listener
     */
    void setListener(DatagramListener listener) throws IOException;

    /**
     * Sends datagram.
     *
     * @param outPacket
     *            packet to send
     * @throws IOException
     *             error accessing network
     */
    void send(DatagramPacket outPacket) throws IOException;

    /**
     * Sends several datagrams.
     *
     * @param pages
     *            pages to send
     * @throws IOException
     *             error accessing network
     */
    void sendAll(DatagramPacket... pages) throws IOException;

    /**
     * Closes this connector and releases all associated resources.
     */
    void close();
}
