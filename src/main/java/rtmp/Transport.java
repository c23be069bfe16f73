package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Represents transport connection layer.
 *
 */
public interface Transport {

    /**
     * Keys of the parameter map read by AbstractTransport and SocketTransport. IO_TIMEOUT defaults
     * to 100 ms and is the heartbeat period. IO_INACTIVITY_TIMEOUT is multiplied by 1000 before
     * use.
     */
    class TransportKeys {

        /**
         * To enable/disable configuration of <tt>TCP_NODELAY</tt>,
         * <tt>SO_RCVBUF</tt>, <tt>SO_SNDBUF</tt>, traffic class and bind
         * address socket parameters.
         */
        public static final String SOCKET_ENABLE_CONFIG = "socketEnableConfiguration";
        /**
         * Applied only when SOCKET_ENABLE_CONFIG is true; the socket is then bound with address
         * reuse before connecting.
         */
        public static final String SOCKET_BIND_ADDRESS = "socketBindAddress";
        /**
         * Receive buffer in bytes, default 8192.
         */
        public static final String SOCKET_RCV_BUF = "socketSoRcvBuf";
        /**
         * Send buffer in bytes, default 8192. SocketTransport also sizes its output buffer from
         * the socket's send buffer.
         */
        public static final String SOCKET_SND_BUF = "socketSoSndBuf";
        /**
         * Default false.
         */
        public static final String SOCKET_TCP_NO_DELAY = "socketTcpNoDelay";
        /**
         * Default 0.
         */
        public static final String SOCKET_TRAFFIC_CLASS = "socketTrafficClass";
        /**
         * Heartbeat timeout (msec)
         */
        public static final String IO_TIMEOUT = "IOTimeout";
        /**
         * IO inactivity limit until {@linkplain TransportListener#onInactive(long, int, String)
         * message will be issued} (seconds). <br>
         * <tt>-1</tt> to disable, default value is <tt>-1</tt>
         */
        public static final String IO_INACTIVITY_TIMEOUT = "IOInactivityTimeout";
        /**
         * Optional proxy
         */
        public static final String PROXY = "proxy";

        /**
         * Constants only.
         */
        private TransportKeys() {
            super();
        }
    }

    /**
     * Listener to be informed about IO happens and handle all asynchronous
     * notifications
     *
     */
    interface TransportListener {

        /**
         * Calls when the heartbeat task for this layer is created.
         */
        void onConnected();

        /**
         * Accepts data from input stream.
         *
         * @param now
         *            current time in milliseconds
         * @param in
         *            input stream shared across all participants
         * @param available
         *            available data size
         */
        void onData(long now, InputStream in, int available);

        /**
         * Counts all processed input bytes.
         *
         * @param now
         *            current time in milliseconds
         * @param deltaIn
         *            processed bytes count
         */
        void onBytesIn(long now, long deltaIn);

        /**
         * Writes to output data.
         *
         * @param now
         *            current time in milliseconds
         * @param out
         *            output stream shared across all participants
         */
        void onWriteReady(long now, OutputStream out);

        /**
         * Counts all processed output bytes.
         *
         * @param now
         *            current time in milliseconds
         * @param deltaOut
         *            processed bytes count
         */
        void onBytesOut(long now, long deltaOut);

        /**
         * Catches all read or write inactivity tests.
         *
         * @param now
         *            current time in milliseconds
         * @param minutes
         *            number of inactivity notices issued so far
         * @param message
         *            warning message
         */
        void onInactive(long now, int minutes, String message);

        /**
         * Informs other layers that transport was closed.
         *
         * @param message
         *            close message
         */
        void onClosed(String message);
    }

    /**
     * @return bandwidth monitor of this layer
     */
    BandwidthMonitor getBandwidth();

    /**
     * @return client configuration parameters
     */
    Map<String, Object> getParameters();

    /**
     * @return <tt>true</tt> if already connected
     */
    boolean isConnected();

    /**
     * Connects if necessary and constructs IO streams ready to use.
     *
     * @param listener
     *            IO listener that will be informed about incoming data (read,
     *            write) and error states, or <tt>null</tt>
     * @throws IOException
     *             unable to connect
     */
    void connect(TransportListener listener) throws IOException;

    /**
     * Launches heartbeat in future. Will be called this method in some time after
     * call {@linkplain #connect(TransportListener)}.
     */
    void startScheduling();

    /**
     * Ready only after connect has built the streams.
     */
    InputStream getInputStream() throws IOException;

    /**
     * Same precondition as getInputStream.
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * Starts closing this stream.
     *
     * @param message
     *            message (or <tt>null</tt>)
     */
    void close(String message);
}
