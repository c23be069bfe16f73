/*
 * Routes RtmptConnection's tunnel traffic through HttpURLConnection instead of a raw socket.
 * RtmptConnection writes each HTTP request into HttpTarget's output stream. HttpTarget takes the
 * URI and body, performs the POST, and appends a reduced response to a buffer. RtmptConnection
 * then reads that response back through the target's input stream. The outer class only forwards
 * each ConnectionParams call to the tunnel.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The RTMPT tunnel with its HTTP requests made through HttpURLConnection (and its proxy and
 * keep-alive handling): an RtmptConnection whose target turns each request it writes into one
 * HttpURLConnection exchange and gives back the response for it to read.
 */
public final class HttpUrlRtmptConnection implements ConnectionParams {
    private final RtmptConnection tunnel;

    public HttpUrlRtmptConnection(final ScheduledExecutorService executor, final Map<String, Object> parameters, final boolean secure,
            final String host, final int port) {
        // The base holds scheme, host and port only; each request's URI is appended to it later.
        // parameters must be non-null because get is called on it.
        this.tunnel = new RtmptConnection(executor, parameters, new HttpTarget((secure ? "https://" : "http://") + host + ":" + port,
                SocketUtils.proxyOrNoProxy(parameters.get("proxy"))), new BandwidthCounter());
    }

    public String getHost() {
        return tunnel.getHost();
    }

    public String getProtocol() {
        return tunnel.getProtocol();
    }

    public int getPort() {
        return tunnel.getPort();
    }

    public String getPath() {
        return tunnel.getPath();
    }

    public int getTimeout() {
        return tunnel.getTimeout();
    }

    public BandwidthMonitor getState() {
        return tunnel.getState();
    }

    public Map<String, Object> getParameters() {
        return tunnel.getParameters();
    }

    public void setListener(final ConnectionListener listener) throws IOException {
        tunnel.setListener(listener);
    }

    public void close() {
        tunnel.close();
    }

    public InputStream getInputStream() throws IOException {
        return tunnel.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return tunnel.getOutputStream();
    }

    public void flush2() {
        tunnel.flush2();
    }

    /**
     * Reads "POST uri" and the body from each request written to it, sends them with
     * HttpURLConnection, and queues the status line, Content-Length and body of the response.
     */
    static final class HttpTarget implements ConnectionParams {
        private final String base;
        private final java.net.Proxy proxy;
        /**
         * pending holds response bytes, and position is the read cursor within them. Both are
         * guarded by the HttpTarget monitor, shared by append and the input stream.
         */
        private byte[] pending = new byte[0];
        private int position = 0;

        HttpTarget(final String base, final java.net.Proxy proxy) {
            this.base = base;
            this.proxy = proxy;
        }

        /**
         * Returns the whole base URL, scheme and port included.
         */
        public String getHost() {
            return base;
        }

        public String getProtocol() {
            return "";
        }

        public int getPort() {
            return -1;
        }

        public String getPath() {
            return base;
        }

        public int getTimeout() {
            return -1;
        }

        public BandwidthMonitor getState() {
            return null;
        }

        public Map<String, Object> getParameters() {
            return null;
        }

        public void setListener(final ConnectionListener listener) {
        }

        public void close() {
        }

        public void flush2() {
        }

        public InputStream getInputStream() {
            return new InputStream() {
                public int available() {
                    synchronized (HttpTarget.this) {
                        // Counts unread bytes, so a poller waiting on available sees a response as
                        // soon as append has run.
                        return pending.length - position;
                    }
                }

                public int read() {
                    synchronized (HttpTarget.this) {
                        // Returns -1 whenever the buffer is drained, even though a later request
                        // may append more.
                        return position < pending.length ? pending[position++] & 0xFF : -1;
                    }
                }

                public int read(final byte[] b, final int off, final int len) {
                    synchronized (HttpTarget.this) {
                        // Returns 0, not -1, when nothing is buffered.
                        final int n = Math.min(len, pending.length - position);
                        System.arraycopy(pending, position, b, off, n);
                        position += n;
                        return n;
                    }
                }
            };
        }

        public OutputStream getOutputStream() {
            return new OutputStream() {
                public void write(final int b) throws IOException {
                    write(new byte[] { (byte) b }, 0, 1);
                }

                public void write(final byte[] b, final int off, final int len) throws IOException {
                    // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets
                    // into b. This is what the body arithmetic relies on.
                    final String request = new String(b, off, len, StandardCharsets.ISO_8859_1);
                    final int bodyStart = request.indexOf("\r\n\r\n") + 4;
                    // Takes the text between the first and second spaces. For example, "POST /a/1
                    // HTTP/1.1" gives "/a/1". Each write must carry one complete request.
                    final String uri = request.substring(request.indexOf(' ') + 1, request.indexOf(' ', request.indexOf(' ') + 1));
                    // Only the URI and body of the written request are used. The headers sent are
                    // those set here plus HttpURLConnection's own.
                    final HttpURLConnection http = (HttpURLConnection) new URL(base + uri).openConnection(proxy);
                    http.setRequestMethod("POST");
                    http.setDoOutput(true);
                    http.setRequestProperty("Content-Type", "application/x-fcs");
                    http.setRequestProperty("User-Agent", "Shockwave Flash");
                    // The body runs from just past the blank line to the end of the write: len -
                    // bodyStart bytes.
                    http.getOutputStream().write(b, off + bodyStart, len - bodyStart);
                    // Sends the request and blocks until the response status arrives.
                    final int status = http.getResponseCode();
                    // A non-200 reply is read from the error stream, which may be null; then the
                    // body is empty.
                    final InputStream in = status == 200 ? http.getInputStream() : http.getErrorStream();
                    final byte[] body = in == null ? new byte[0] : in.readAllBytes();
                    // Rebuilds only a status line and Content-Length, which is what
                    // PacketIO.readResponseHeader needs. "HTTP/1.1 200 " passes its " 200" check,
                    // and any other status is passed on unchanged.
                    append(("HTTP/1.1 " + status + " \r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    append(body);
                }
            };
        }

        private synchronized void append(final byte[] bytes) {
            // Drops bytes already read and appends the new ones. copyOfRange zero-fills past the
            // old end before the copy overwrites that part. For example, 10 pending bytes at
            // position 4 plus 5 new ones give 11 bytes: 6 unread, then 5 new.
            final byte[] next = Arrays.copyOfRange(pending, position, pending.length + bytes.length);
            System.arraycopy(bytes, 0, next, pending.length - position, bytes.length);
            pending = next;
            position = 0;
        }
    }
}
