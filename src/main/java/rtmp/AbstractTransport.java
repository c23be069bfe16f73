/*
 * Holds a transport's configuration map and byte monitor, and gives subclasses typed lookups over
 * that map. It also supplies helpers that route raw socket streams through the monitor's counting
 * wrappers. Subclasses call configureSocket on a fresh socket before connecting it, then wrap its
 * streams so every byte read or written reaches the shared BandwidthCounter. Each lookup reads the
 * map at call time, so later edits to the map affect the next call.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import rtmp.Transport.TransportKeys;

/**
 * Abstract support layer for transport implementation.
 *
 */
public abstract class AbstractTransport {

    /**
     * Client configuration parameters to parse and use accordingly.
     */
    private final Map<String, Object> parameters;
    /**
     * Monitors all network IO
     */
    private final BandwidthCounter monitor;

    /**
     * Creates transport layer with external configuration.
     *
     * @param parameters
     *            client configuration parameters
     */
    public AbstractTransport(Map<String, Object> parameters) {
        // Without an explicit monitor, each transport gets its own counter with that counter's
        // default window sizes.
        this(parameters, new BandwidthCounter());
    }

    /**
     * Creates transport layer with external configuration and monitor.
     *
     * @param parameters
     *            client configuration parameters
     * @param monitor
     *            monitor to trace IO
     */
    public AbstractTransport(Map<String, Object> parameters, BandwidthCounter monitor) {
        // A null map becomes an empty mutable one, so getParameters never returns null and later
        // puts into it work.
        this.parameters = parameters == null ? new HashMap<String, Object>(4) : parameters;
        this.monitor = monitor;
    }

    public final BandwidthMonitor getBandwidth() {
        return this.monitor;
    }

    public final Map<String, Object> getParameters() {
        return this.parameters;
    }

    protected final InputStream wrapInput(final InputStream raw) {
        // The wrapper is an inner instance of this monitor, so every read through it adds to both
        // the received and the acknowledged inbound totals of this monitor.
        return this.monitor.new CountingInputStream(raw);
    }

    protected final OutputStream wrapOutput(final OutputStream raw) {
        return this.monitor.new CountingOutputStream(raw);
    }

    /**
     * Configures socket settings.
     *
     * @param socket
     *            socket
     * @throws IOException
     *             error accessing socket
     * @see Transport.TransportKeys#SOCKET_ENABLE_CONFIG (default FALSE)
     * @see TransportKeys#SOCKET_BIND_ADDRESS
     */
    protected final void configureSocket(Socket socket) throws IOException {
        // Everything below is skipped unless this flag is set; it defaults to off, which leaves
        // the socket's own settings in place.
        if (!getBooleanParam(Transport.TransportKeys.SOCKET_ENABLE_CONFIG, false)) {
            // socket configuration disabled
            return;
        }
        socket.setTcpNoDelay(getBooleanParam(Transport.TransportKeys.SOCKET_TCP_NO_DELAY, false));
        // Defaults used when a key is absent are 8192 bytes for both buffers, traffic class 0 and
        // TCP_NODELAY off.
        socket.setReceiveBufferSize(getIntParam(Transport.TransportKeys.SOCKET_RCV_BUF, 8192));
        socket.setSendBufferSize(getIntParam(Transport.TransportKeys.SOCKET_SND_BUF, 8192));
        socket.setTrafficClass(getIntParam(Transport.TransportKeys.SOCKET_TRAFFIC_CLASS, 0));
        final SocketAddress bindAddress = getBindAddress();
        if (bindAddress == null) {
            return;
        }
        // Address reuse is enabled before bind because it only takes effect on an unbound socket;
        // the bind itself must happen before the socket connects.
        socket.setReuseAddress(true);
        socket.bind(bindAddress);
    }

    protected final int getIoTimeout() {
        // The value is in milliseconds, and 100 is the fallback passed to
        // SocketUtils.intOrDefault.
        return SocketUtils.intOrDefault(getParameters().get(TransportKeys.IO_TIMEOUT), 100);
    }

    protected final int getInactivityTimeout() {
        // The value is in seconds, with -1 as the fallback; SocketTransport multiplies it by 1000
        // and treats zero or below as disabled.
        return SocketUtils.intOrDefault(getParameters().get(TransportKeys.IO_INACTIVITY_TIMEOUT), -1);
    }

    protected final Proxy getProxy() {
        return SocketUtils.proxyOrNoProxy(getParameters().get(TransportKeys.PROXY));
    }

    protected final SocketAddress getBindAddress() {
        return SocketUtils.socketAddressOrNull(getParameters().get(Transport.TransportKeys.SOCKET_BIND_ADDRESS));
    }

    protected final boolean getBooleanParam(String key, boolean defaultValue) {
        return SocketUtils.booleanOrDefault(getParameters().get(key), defaultValue);
    }

    protected final int getIntParam(String key, int defaultValue) {
        return SocketUtils.intOrDefault(getParameters().get(key), defaultValue);
    }
}
