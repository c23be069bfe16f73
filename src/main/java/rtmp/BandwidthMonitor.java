package rtmp;

/**
 * Bandwidth monitor reports counted bytes.
 *
 */
public interface BandwidthMonitor {

    /**
     * Client listener for any changes in bandwidth.
     */
    interface BandwidthListener {

        /**
         * Informs external consumer about number of sent/received bytes.
         *
         * @param ack
         *            direction (<tt>true</tt> for incoming)
         * @param bytes
         *            number of sent/received bytes
         */
        void onAckSent(boolean ack, long bytes);

        /**
         * Informs external consumer about number of confirmed read/written
         * bytes.
         *
         * @param ack
         *            direction (<tt>true</tt> for incoming)
         * @param bytes
         *            number of read/written bytes
         */
        void onAckReceived(boolean ack, long bytes);
    }

    /**
     * Registers external consumer for bandwidth events.
     *
     * @param listener
     *            external listener
     */
    void setListener(BandwidthListener listener);

    /**
     * Defines new window size for counting.
     *
     * @param ack
     *            direction of counting
     * @param size
     *            amount of bytes
     */
    void setWindowSize(boolean ack, long size);

    /**
     * Raw byte count, kept apart from the acknowledged count. Streams that record only
     * acknowledgements leave it unchanged.
     */
    long getBytesIn();

    /**
     * Raw outgoing byte count.
     */
    long getBytesOut();

    /**
     * @return number of acknowledged incoming bytes
     */
    long getInAcknowledged();

    /**
     * Acknowledged outgoing bytes; the heartbeat reports output deltas from this value.
     */
    long getOutAcknowledged();
}
