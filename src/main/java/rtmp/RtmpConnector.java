/*
 * Wraps a SocketTransport as the ConnectionParams of one RTMP or RTMPS connection. setListener
 * opens the socket and routes transport callbacks to a ConnectionListener, and the handshake reads
 * and writes the raw streams. close() then takes optional RTMPE ciphers from the parameter map,
 * switches to decrypting input and encrypting output, and starts scheduling; flush2() marks the
 * close as requested and shuts the transport. inCipher and output stay null until close(), which
 * keeps handshake bytes unencrypted.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLEngine;

/**
 * A direct socket connection (TLS when an SSLEngine is given) over {@link SocketTransport}. The
 * handshake runs on its raw streams; close() then starts the heartbeat that feeds the listener,
 * with RC4 both ways when the handshake negotiated RTMPE, and flush2() closes the socket.
 */
public final class RtmpConnector implements ConnectionParams {
    private final SocketTransport transport;
    private final String protocol;
    /**
     * Set by flush2() and read in onClosed, which may run on another thread, so it is volatile.
     */
    private volatile boolean released = false;
    private RtmpChunkStream inCipher = null;
    private OutputStream output = null;

    public RtmpConnector(final ScheduledExecutorService executor, final Map<String, Object> parameters, final String host, final int port) {
        this(executor, parameters, null, host, port);
    }

    public RtmpConnector(final ScheduledExecutorService executor, final Map<String, Object> parameters, final SSLEngine engine, final String host, final int port) {
        this.transport = new SocketTransport(executor, parameters, engine, host, port, new BandwidthCounter());
        // Only an SSLEngine selects "rtmps"; host and port play no part in it.
        this.protocol = engine == null ? "rtmp" : "rtmps";
    }

    public String getHost() {
        return transport.getHost();
    }

    public String getProtocol() {
        return protocol;
    }

    public int getPort() {
        return transport.getPort();
    }

    public String getPath() {
        return "";
    }

    public int getTimeout() {
        return SocketUtils.intOrDefault(getParameters().get(Transport.TransportKeys.IO_TIMEOUT), 100);
    }

    public BandwidthMonitor getState() {
        return transport.getBandwidth();
    }

    public Map<String, Object> getParameters() {
        return transport.getParameters();
    }

    public void setListener(final ConnectionListener listener) throws IOException {
        transport.connect(new Transport.TransportListener() {
            public void onConnected() {
                listener.onConnected();
            }

            public void onData(final long now, final InputStream in, final int available) {
                // The check runs on every delivery, so data arriving after close() installs
                // inCipher is decrypted and everything before it passes through as is.
                listener.onData(inCipher == null ? in : new CipherInputStream(in, inCipher), available);
            }

            public void onBytesIn(final long now, final long deltaIn) {
            }

            public void onWriteReady(final long now, final OutputStream out) {
                // Write readiness reaches the listener as onData with a null stream and 0 bytes,
                // so the listener must accept a null input.
                listener.onData(null, 0);
            }

            public void onBytesOut(final long now, final long deltaOut) {
            }

            public void onInactive(final long now, final int count, final String message) {
            }

            public void onClosed(final String message) {
                // Only a close this side did not ask for is an error.
                if (!released) {
                    listener.onError(message);
                }
            }
        });
    }

    /**
     * Ends the handshake phase: installs the RTMPE ciphers, if any, and starts the heartbeat.
     */
    public void close() {
        // Any non-null value under "__use_encryption__" turns RTMPE on; the two cipher entries
        // must then hold RtmpChunkStream instances or the casts throw ClassCastException.
        if (getParameters().get("__use_encryption__") != null) {
            inCipher = (RtmpChunkStream) getParameters().get("__encryption_in__");
            final RtmpChunkStream outCipher = (RtmpChunkStream) getParameters().get("__encryption_out__");
            output = new OutputStream() {
                public void write(final int b) throws IOException {
                    // Single bytes go through the array path so they are encrypted in sequence
                    // with the rest.
                    write(new byte[] { (byte) b }, 0, 1);
                }

                public void write(final byte[] b, final int off, final int len) throws IOException {
                    // A fresh array per write leaves the caller's buffer unchanged, and encrypting
                    // right before writing keeps the output cipher in step with the bytes sent.
                    final byte[] encrypted = new byte[len];
                    outCipher.encrypt(b, off, encrypted, 0, len);
                    transport.getOutputStream().write(encrypted, 0, len);
                }

                public void flush() throws IOException {
                    transport.getOutputStream().flush();
                }
            };
        }
        // Scheduling starts only after the ciphers are in place.
        transport.startScheduling();
    }

    public InputStream getInputStream() throws IOException {
        return transport.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return output == null ? transport.getOutputStream() : output;
    }

    public void flush2() {
        // released is set before transport.close so that any onClosed that follows sees a
        // requested close and reports no error.
        released = true;
        transport.close(null);
    }
}
