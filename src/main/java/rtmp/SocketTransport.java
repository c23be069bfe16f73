package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

/**
 * Socket-based transport supports proxy servers, secure connection SSL
 * and basic IO monitoring.
 *
 */
public final class SocketTransport extends AbstractTransport implements Transport {

    /**
     * Calls listener about any important IO changes.
     *
     */
    final class HeartbeatTask implements Runnable {

        private final TransportListener listener;
        /** acknowledged input byte count at previous iteration */
        private long lastBytesIn = 0L;
        /** acknowledged output byte count at previous iteration */
        private long lastBytesOut = 0L;
        /** time of last successful input read */
        private long lastReadTime = 0L;
        /** time of last successful output write */
        private long lastWriteTime = 0L;

        /**
         * Runs inside connect. It clears an earlier close request, calls onConnected at once, and
         * starts inactivity timing at connect time.
         */
        public HeartbeatTask(TransportListener listener) {
            this.listener = listener;
            closeRequested = false;
            this.listener.onConnected();
            this.lastWriteTime = this.lastReadTime = SocketUtils.nowMillis();
        }

        /**
         * One tick per IO timeout. After close(), the next tick does all cleanup on the scheduler
         * thread.
         */
        public void run() {
            final long now = SocketUtils.nowMillis();
            if (closeRequested) {
                // close was requested
                if (heartbeatFuture != null) {
                    // Stops further ticks; the rest of this tick still runs.
                    heartbeatFuture.cancel(true);
                    heartbeatFuture = null;
                }
                // Gives the listener a last write before the streams close.
                reportOutgoing(now);
                SocketUtils.closeQuietly(socket, input, output);
                input = null;
                output = null;
                // A null socket makes isConnected false.
                socket = null;
                scheduler = null;
                heartbeat = null;
                // onClosed comes last, after every resource is released.
                listener.onClosed(closeReason);
            } else {
                int bytes = 0;
                // A failing available() counts as no input.
                try {
                    bytes = input.available();
                } catch (Exception noop) {}
                if (bytes == 0) {
                    // no input
                    if (inactivityMs > 0) {
                        // handle inactivity
                        long curInactivityMs = now - Math.max(this.lastReadTime, this.lastWriteTime);
                        if (curInactivityMs < 0) {
                            // clock went backwards
                            this.lastReadTime = 0L;
                            this.lastWriteTime = 0L;
                        } else if (curInactivityMs > (1 + inactivityCount) * inactivityMs) {
                            final String message = SocketUtils.inactivityTimeoutMessage(inactivityMs);
                            listener.onInactive(now, ++inactivityCount, message);
                        }
                    }
                } else {
                    // check input
                    listener.onData(now, input, bytes);
                    // The delta is taken from the acknowledged count after onData, so it covers
                    // what the listener actually read.
                    final long curBytesIn = getBandwidth().getInAcknowledged();
                    listener.onBytesIn(now, curBytesIn - this.lastBytesIn);
                    this.lastBytesIn = curBytesIn;
                    // Any available input counts as activity, however much was read.
                    this.lastReadTime = now;
                }
                reportOutgoing(now);
            }
        }

        /**
         * Called on every tick, so the listener always gets a chance to write.
         */
        private void reportOutgoing(long now) {
            listener.onWriteReady(now, output);
            final long curBytesOut = getBandwidth().getOutAcknowledged();
            final long deltaOut = curBytesOut - this.lastBytesOut;
            listener.onBytesOut(now, deltaOut);
            this.lastBytesOut = curBytesOut;
            // Write time moves only when acknowledged output grew.
            if (deltaOut > 0L) {
                this.lastWriteTime = now;
            }
        }
    }

    /** host accessing remote server */
    private String host = null;
    /** port accessing remote server */
    private int port = 0;
    /**
     * Milliseconds, set in connect from the seconds parameter. Zero or negative disables the
     * inactivity check.
     */
    private int inactivityMs = -1;
    /** optional SSL engine for secure connection */
    private SSLEngine sslEngine = null;
    private Socket socket = null;
    private InputStream input = null;
    private OutputStream output = null;
    /** created upon {@linkplain #connect(TransportListener) connection} */
    private Runnable heartbeat = null;

    private ScheduledExecutorService scheduler = null;
    private ScheduledFuture<?> heartbeatFuture = null;
    private int inactivityCount = 0;
    /**
     * Volatile because close() and the heartbeat may run on different threads. closeReason is
     * written before this flag, so the tick that sees the flag also sees the reason.
     */
    private volatile boolean closeRequested = false;
    private String closeReason = null;

    /**
     * Constructs unconnected plain socket transport.
     * 
     * @param scheduler shared scheduler
     * @param parameters configuration parameters
     * @param host
     *            host
     * @param port
     *            port
     * @param monitor
     *            output monitor
     */
    public SocketTransport(ScheduledExecutorService scheduler, final Map<String, Object> parameters, final String host, final int port, final BandwidthCounter monitor) {
        super(parameters, monitor);
        this.scheduler = scheduler;
        this.host = host;
        this.port = port;
    }

    /**
     * Constructs unconnected socket transport for secure connection.
     *
     * @param parameters
     *            configuration parameters
     * @param scheduler
     *            scheduler
     * @param sslEngine
     *            engine for secure socket construction; keep <tt>null</tt> for
     *            plain socket construction
     * @param host
     *            host
     * @param port
     *            port
     * @param monitor
     *            output monitor
     */
    public SocketTransport(ScheduledExecutorService scheduler, final Map<String, Object> parameters, final SSLEngine sslEngine, final String host, final int port,
            final BandwidthCounter monitor) {
        this(scheduler, parameters, host, port, monitor);
        // A null engine keeps the plain socket path.
        this.sslEngine = sslEngine;
    }

    /**
     * Constructs socket from opened socket instance.
     *
     * @param parameters
     *            configuration parameters
     * @param scheduler
     *            scheduler
     * @param connectedSocket
     *            instance in connected state
     * @param input
     *            already opened input stream (e.g. wrapped already created input
     *            stream)
     */
    public SocketTransport(ScheduledExecutorService scheduler, final Map<String, Object> parameters, final Socket connectedSocket, final InputStream input) {
        // Host and port come from the local side of the given socket. The socket is already set,
        // so connect() opens nothing and wraps the given input.
        this(scheduler, parameters, connectedSocket.getLocalAddress().getHostName(), connectedSocket.getLocalPort(), new BandwidthCounter());
        this.socket = connectedSocket;
        this.input = input;
    }

    public final String getRemoteHost() {
        // Needs a connected socket.
        return this.socket.getInetAddress().getHostName();
    }

    public final int getRemotePort() {
        return this.socket.getPort();
    }

    public final String getHost() {
        return host;
    }

    public final int getPort() {
        return port;
    }

    public boolean isConnected() {
        return this.socket != null;
    }

    public void connect(final TransportListener listener) throws IOException {
        if (this.socket == null) {
            try {
                // The proxy applies only to plain sockets. getBandwidth returns the
                // BandwidthCounter passed to the constructor, so the cast holds.
                this.socket = this.sslEngine == null ? new Socket(getProxy()) : new SslSocket(this.sslEngine, (BandwidthCounter) getBandwidth());
                configureSocket(this.socket);
                // configureSocket runs first because binding must precede connect.
                this.socket.connect(new InetSocketAddress(this.host, this.port));
            } catch (Exception e) {
                // caught during socket open; the socket is dropped, so a retry opens a new one
                SocketUtils.closeQuietly(this.socket, null, null);
                this.socket = null;
                final String message = SocketUtils.connectFailedMessage(this.host, this.port, e);
                // The original exception is not attached as cause.
                throw new IOException(message);
            }
        }
        // Example: 30 gives 30000, and the default -1 gives -1000, which keeps the check off.
        this.inactivityMs = getInactivityTimeout() * 1000;
        this.input = wrapInput(this.input == null ? this.socket.getInputStream() : this.input);
        this.output = wrapOutput(this.output == null ? this.socket.getOutputStream() : this.output);
        // ensure output is buffered
        this.output = new BufferingOutputStream(output, this.socket.getSendBufferSize());
        // Without a listener there is no heartbeat: startScheduling does nothing and close acts at
        // once.
        if (listener != null) {
            this.heartbeat = new HeartbeatTask(listener);
        }
    }

    public void startScheduling() {
        if (this.heartbeat != null) {
            // First tick immediately, then every IO timeout at a fixed rate.
            this.heartbeatFuture = this.scheduler.scheduleAtFixedRate(this.heartbeat, 0L, getIoTimeout(), TimeUnit.MILLISECONDS);
        }
    }

    public InputStream getInputStream() throws IOException {
        return this.input;
    }

    public OutputStream getOutputStream() throws IOException {
        return this.output;
    }

    public void close(final String message) {
        // With a heartbeat, closing is deferred to its next tick, which also calls onClosed.
        // Without one, resources close here and no listener is told.
        if (this.heartbeat == null) {
            // close immediately
            SocketUtils.closeQuietly(this.socket, this.input, this.output);
            this.socket = null;
        } else {
            this.closeRequested = true;
            this.closeReason = message;
        }
    }
}
