/*
 * Carries an RTMP byte stream over tunnel requests. The handshake opens a session, and its id and
 * a running sequence number go into every send, idle and close URI; each reply has a header
 * holding a poll interval code and a body. The constructor decides whether requests go over this
 * object's own plain or TLS socket, which is reconnected and retried on failure, or through
 * another ConnectionParams, and ConnectionTarget hides the difference. setListener must run first
 * to do the handshake; close() then schedules a Poller and switches SendStream to buffering, so
 * outgoing bytes wait in outBuffer until the Poller sends them. flush2 marks the connection
 * closing, and the next Poller tick flushes, sends close and releases the target.
 */
package rtmp;

import com.quanoria.io.ByteArrayOutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public final class RtmptConnection extends BaseConnection implements ConnectionParams {
  /**
   * A SocketTarget or DelegatingTarget; set to null once the Poller finishes closing.
   */
  private ConnectionTarget target = null;
  private SendStream sendStream = null;
  private ScheduledExecutorService scheduler = null;
  private ScheduledFuture<?> pollFuture = null;
  private Poller poller = null;

  /**
   * Read from rtmptReuseSocketConnection during the handshake; when false, each request to a
   * SocketTarget opens a fresh socket.
   */
  private boolean reuseSocket = true;
  /**
   * When true, the Poller may send again while a reply is still awaited.
   */
  private boolean pipelining = false;
  private String sessionId = null;
  /**
   * Counts successful requests and goes into each URI. It is reset to 0 after the session opens,
   * so the first idle carries 0.
   */
  private int sequence = 0;
  /**
   * Milliseconds between requests the Poller sends, replaced from the byte after each reply
   * header.
   */
  private int pollInterval = 100;
  /**
   * Set from a reply header flag; the next request reconnects first and then clears it.
   */
  private boolean encrypted = false;
  /**
   * Counts consecutive connectSocket calls, and the sixth without a reset throws
   * ConnectionLostException. It is reset by a successful connect and by every reply header the
   * Poller reads.
   */
  private int reconnectCount = 0;
  /**
   * Earliest time, in SocketUtils.nowMillis() terms, at which the Poller sends its next request.
   */
  private long nextIdleTime = 0;
  /**
   * True after a request is written; false once a reply header is read or a Poller tick fails.
   * Without pipelining it holds back the Poller's next request.
   */
  private boolean awaitingReply = false;
  /**
   * Set by close(); from then on SendStream appends to outBuffer instead of sending at once.
   */
  private volatile boolean buffering = false;
  private volatile boolean closing = false;
  /**
   * Guards outBuffer and bufferedLength between SendStream writes and Poller sends.
   */
  private final Object bufferLock = new Object();
  private byte[] outBuffer = new byte[128 * 1024];
  private volatile int bufferedLength = 0;
  /**
   * Rebuilt by each connectSocket and passed to every request header.
   */
  private byte[] prefixBytes = null;
  /**
   * Scratch space handed to PacketIO when parsing reply headers.
   */
  private byte[] lengthBuffer = new byte[1024];
  /**
   * Reused to assemble requests whose body is under 15360 bytes.
   */
  private byte[] sendBuffer = new byte[16 * 1024];

  /**
   * Tunnels over its own socket; a non-null sslContext selects the rtmps scheme and a TLS socket.
   */
  public RtmptConnection(ScheduledExecutorService scheduler, Map<String, Object> paramsMap, SSLContext sslContext, String host, int port) {
    super(sslContext == null ? "rtmpt" : "rtmps", paramsMap);
    this.target = new SocketTarget(sslContext, host, port);
    this.scheduler = scheduler;
    this.sendStream = new SendStream();
  }

  /**
   * Tunnels through another ConnectionParams and passes bwCounter to the base connection.
   */
  public RtmptConnection(ScheduledExecutorService scheduler, Map<String, Object> paramsMap, ConnectionParams connection, BandwidthCounter bwCounter) {
    super("rtmpt", paramsMap, bwCounter);
    this.target = new DelegatingTarget(connection);
    this.scheduler = scheduler;
    this.sendStream = new SendStream();
  }

  /**
   * These four getters return the target's local host, local port, host and port under the
   * ConnectionParams names. DelegatingTarget maps the same names back, so nested connections pass
   * the values through unchanged.
   */
  public final String getProtocol() {
    return this.target.getLocalHost();
  }

  public final int getPort() {
    return this.target.getLocalPort();
  }

  public final String getPath() {
    return this.target.getHost();
  }

  public final int getTimeout() {
    return this.target.getPort();
  }

  /**
   * Runs the whole handshake before building the Poller, whose constructor calls onConnected at
   * once. A failed handshake throws and leaves poller null.
   */
  public void setListener(ConnectionListener listener) throws IOException {
    handshake();
    this.poller = new Poller(listener);
  }

  /**
   * Starts polling: installs the negotiated ciphers when the parameters ask for encryption,
   * schedules the Poller every getPollPeriod() milliseconds and turns on buffering. setListener
   * must have run first, or poller is null.
   */
  public void close() {
    if (getParameters().get("__use_encryption__") != null) {
      poller.setCipher((RtmpChunkStream) getParameters().get("__encryption_in__"));
      sendStream.setCipher((RtmpChunkStream) getParameters().get("__encryption_out__"));
    }

    pollFuture = scheduler.scheduleAtFixedRate(poller, 0, getPollPeriod(), TimeUnit.MILLISECONDS);
    buffering = true;
    awaitingReply = false;
  }

  /**
   * Each call returns a new ReceiveStream that reads reply bodies straight from the target.
   */
  public InputStream getInputStream() throws IOException {
    return new ReceiveStream();
  }

  /**
   * The same SendStream is shared by all callers.
   */
  public OutputStream getOutputStream() throws IOException {
    return sendStream;
  }

  /**
   * Only marks the connection closing. The next Poller tick does the flush and close, and from now
   * on sendWithRetry gives up quietly on a failed write.
   */
  public void flush2() {
    closing = true;
  }

  /**
   * Returns the session id. The options are read first because sendWithRetry already checks
   * reuseSocket during these requests. Any IOException, a timeout included, is replaced by one
   * naming host and port.
   */
  private String handshake() throws IOException {
    reuseSocket = getBooleanParam("rtmptReuseSocketConnection", true);
    pipelining = getBooleanParam("rtmptPipelining", false);

    try {
      byte[] buffer = new byte[4096];

      if (isIdentRequired()) {
        // 1. RTMPT/S handshake
        identify(2);
        readResponse(buffer);
      }

      // 2. Session opening
      openSession();
      // The trimmed body of the open reply is the session id used in all later URIs. The sequence
      // restarts so that the first idle is numbered 0.
      sessionId = readResponse(buffer);
      sequence = 0;

      // 3. Initial idle
      sendIdle();
      readResponse(buffer);
      // The interval starts from code 1, and the Poller's first request may go once that interval
      // has passed.
      pollInterval = UrlCodec.toPollInterval(1);
      nextIdleTime = SocketUtils.nowMillis() + pollInterval;

      return sessionId;
    } catch (IOException e) {
      throw new IOException("Failed to connect to the '" + target.getHost() + ":" + target.getPort() + "'");
    }
  }

  private String readResponse(byte[] buffer) throws IOException {
    return readResponseWithTimeout(buffer, 2000L);
  }

  /**
   * Checks the target every 20 ms, up to timeout/20 times, so 2000 ms gives 100 checks. The first
   * time bytes are available it reads one body of the given content length. Lengths below 0 or
   * larger than the buffer are rejected instead of overrunning it.
   */
  private String readResponseWithTimeout(byte[] buffer, long timeout) throws IOException {
    for (long i = timeout / 20; i > 0; --i) {
      // Fetched on each pass, because a SocketTarget connects here if it has no socket.
      InputStream input = target.getInputStream();
      if (input.available() > 0) {
        int len = PacketIO.readContentLength(input, lengthBuffer);
        if (len < 0 || len > buffer.length) {
          throw new IOException("Invalid response length: " + len);
        }
        new DataInputStream(input).readFully(buffer, 0, len);
        return new String(buffer, 0, len).trim();
      }
      Threads.sleep(20);
    }

    throw new IOException("Connection timeout expired!");
  }

  /**
   * Returns the body length left after the header. A zero or negative length gives 0; otherwise
   * the first body byte is consumed as the poll interval code and is not counted, so a length of 1
   * leaves 0 data bytes. The second header value sets encrypted, which forces a reconnect before
   * the next request.
   */
  private int readHeader(InputStream input) throws IOException {
    int[] varint = PacketIO.readResponseHeader(input, lengthBuffer);
    int len = varint[0];

    if (len <= 0) {
      return 0;
    }

    pollInterval = UrlCodec.toPollInterval(input.read());
    encrypted = varint[1] != 0;
    len--; // subtract header length

    return len;
  }

  private void identify(final int version) throws IOException {
    sendCommand("/fcs/ident" + version);
  }

  private void openSession() throws IOException {
    sendCommand("/open/1");
  }

  /**
   * Sends the bytes as one send request numbered with the current sequence.
   */
  private void sendData(byte[] data, int off, int len) throws IOException {
    String uri = UrlCodec.buildUri("send", sessionId, sequence);
    sendWithRetry(uri, data, off, len);
  }

  private void sendIdle() throws IOException {
    String uri = UrlCodec.buildUri("idle", sessionId, sequence);
    sendCommand(uri);
  }

  private void sendClose() throws IOException {
    String uri = UrlCodec.buildUri("close", sessionId, sequence);
    sendCommand(uri);
  }

  /**
   * Commands carry a single body byte, which writeRequest leaves out of the bandwidth count.
   */
  private void sendCommand(String uri) throws IOException {
    sendWithRetry(uri, commandBody, 0, 1);
  }

  /**
   * Writes one request, retrying every 250 ms up to 2000/250 = 8 times and reconnecting a
   * SocketTarget between tries. Success advances sequence and sets awaitingReply. A failure while
   * closing returns quietly, a ConnectionLostException from a reconnect propagates at once, and
   * after 8 failures it throws.
   */
  private void sendWithRetry(String uri, byte[] data, int off, int len) throws IOException {
    // When a reply was flagged encrypted or socket reuse is off, the request starts on a fresh
    // connection, and the flag is cleared.
    if (encrypted || !reuseSocket) {
      if (target instanceof SocketTarget) {
        ((SocketTarget)target).connectSocket();
      }
      encrypted = false;
    }

    long waitInterval = 250L;
    long timeout = 2000L;
    long resendAttempts = timeout / waitInterval;

    while (resendAttempts > 0) {
      try {
        writeRequest(target.getOutputStream(), target.resolvePath(uri), data, off, len);
        sequence++;
        awaitingReply = true;
        return;
      } catch (Exception e) {
        if (closing) {
          return;
        }
        Threads.sleep(waitInterval);
        if (target instanceof SocketTarget) {
          try {
            ((SocketTarget)target).connectSocket();
          } catch (ConnectionLostException lost) {
            throw lost;
          } catch (IOException refused) {
            // the next attempt connects again
          }
        }
      }

      --resendAttempts;
    }

    throw new IOException("Reconnection timeout is expired");
  }

  /**
   * Builds the header and body in one buffer so they go out in a single write. 1024 bytes beyond
   * the body are kept for the header: bodies under 15360 bytes reuse sendBuffer, and larger ones
   * get a new array of len + 1024.
   */
  private void writeRequest(OutputStream output, String uri, byte[] data, int off, int len) throws IOException {
    byte[] buffer = len < sendBuffer.length - 1024 ? sendBuffer : new byte[len + 1024];
    ByteArrayOutputStream stream = new ByteArrayOutputStream(buffer);

    PacketIO.writeRequestHeader(stream, uri, prefixBytes, len);
    stream.write(data, off, len);
    stream.flush();

    output.write(buffer, 0, stream.getWritten());
    output.flush();

    if (len > 1) { // skip empty packets
      addBytesWritten(len);
    }
  }

  /**
   * Raised when reconnects are exhausted. sendWithRetry rethrows it instead of retrying, and the
   * Poller reports it through onError.
   */
  final class ConnectionLostException extends IOException {
    private static final long serialVersionUID = 8001154821035270752L;

    public ConnectionLostException(String message) {
      super(message);
    }
  }

  /**
   * Base target with empty defaults: blank host, -1 ports, null streams and unchanged paths.
   * Subclasses override what they support.
   */
  class ConnectionTarget {
    public String getLocalHost() {
      return "";
    }

    public int getLocalPort() {
      return -1;
    }

    public String getHost() {
      return "";
    }

    public int getPort() {
      return -1;
    }

    public InputStream getInputStream() throws IOException {
      return null;
    }

    public OutputStream getOutputStream() throws IOException {
      return null;
    }

    public String resolvePath(String uri) {
      return uri;
    }

    public void close() {
    }
  }

  /**
   * Runs once per scheduled period and either finishes the close or reads the replies that have
   * arrived and sends the next request.
   */
  final class Poller implements Runnable {
    private final ConnectionListener callback;
    private RtmpChunkStream cipher;

    /**
     * Calls onConnected as soon as it is built, which is right after the handshake.
     */
    public Poller(ConnectionListener listener) {
      this.callback = listener;
      this.callback.onConnected();
    }

    public void setCipher(RtmpChunkStream cipher) {
      this.cipher = cipher;
    }

    public void run() {
      long now = SocketUtils.nowMillis();

      try {
        // Closing: cancel without interrupting the current run, flush whatever SendStream
        // buffered, send close, then close and drop the target and scheduler.
        if (closing) {
          if (pollFuture != null) {
            pollFuture.cancel(false);
            pollFuture = null;
          }

          if (bufferedLength > 0) {
            synchronized (bufferLock) {
              sendData(outBuffer, 0, bufferedLength);
              bufferedLength = 0;
            }
          }
          sendClose();

          if (target != null) {
            target.close();
          }
          target = null;
          scheduler = null;
        } else {
          InputStream targetInput = target.getInputStream();
          int totalAvailable = targetInput.available();

          // An empty tick still calls onData(null, 0), so the listener is called on every period.
          if (totalAvailable == 0) {
            callback.onData(null, 0);
          } else {
            // Drains every reply already available, one header and body at a time. Each reply
            // clears awaitingReply and the reconnect count.
            while (totalAvailable > 0) {
              int dataAvailable = readHeader(targetInput);
              awaitingReply = false;
              reconnectCount = 0;

              if (dataAvailable == 0) {
                callback.onData(null, 0);
              } else {
                addBytesRead(dataAvailable);
                // The body length is passed with a DecodingInputStream over the target input, read
                // through a CipherInputStream once close() has installed an inbound cipher.
                callback.onData(new DecodingInputStream(cipher == null ? targetInput : new CipherInputStream(targetInput, cipher), dataAvailable), dataAvailable);
              }
              totalAvailable = targetInput.available();
            }
          }

          // Without pipelining only one request is outstanding. Once pollInterval has passed,
          // buffered bytes go out as a send request, or as an idle request when nothing is
          // buffered, so the server is polled even without outgoing data.
          if (!awaitingReply || pipelining) {
            if (now > nextIdleTime) {
              if (bufferedLength > 0) {
                synchronized (bufferLock) {
                  sendData(outBuffer, 0, bufferedLength);
                  bufferedLength = 0;
                }
              } else {
                sendIdle();
              }
              nextIdleTime = now + pollInterval;
            }
          }
        }
      } catch (ConnectionLostException e) {
        // The lost connection is reported to the listener, and the scheduled polling is not
        // cancelled.
        callback.onError(e.getMessage());
      } catch (Exception e) {
        // Any other failure only clears awaitingReply, so the next tick may send again.
        awaitingReply = false;
      }
    }
  }

  /**
   * Owns a direct or TLS socket to host:port. It connects when a stream is requested without a
   * socket, and again whenever connectSocket is called.
   */
  final class SocketTarget extends ConnectionTarget {
    private final SSLContext sslContext;
    private final String host;
    private final int port;
    private Socket socket = null;
    private InputStream input = null;
    private OutputStream output = null;
    private String httpPrefix = null;

    public SocketTarget(SSLContext sslContext, String host, int port) {
      this.sslContext = sslContext;
      this.host = host;
      this.port = port;
    }

    /**
     * Blank, and -1 for the port, while no socket is open.
     */
    @Override
    public String getLocalHost() {
      return socket == null ? "" : socket.getLocalAddress().getHostName();
    }

    @Override
    public int getLocalPort() {
      return socket == null ? -1 : socket.getLocalPort();
    }

    @Override
    public String getHost() {
      return host;
    }

    @Override
    public int getPort() {
      return port;
    }

    /**
     * close() nulls socket, so the next stream request reconnects.
     */
    @Override
    public InputStream getInputStream() throws IOException {
      if (socket == null || !socket.isConnected()) {
        connectSocket();
      }
      return input;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
      if (socket == null || !socket.isConnected()) {
        connectSocket();
      }
      return output;
    }

    @Override
    public String resolvePath(String uri) {
      return httpPrefix == null ? uri : httpPrefix + uri;
    }

    /**
     * Does nothing when no socket is open; otherwise it closes quietly and clears the fields so
     * the next stream request reconnects.
     */
    @Override
    public void close() {
      if (socket == null) {
        return;
      }
      SocketUtils.closeQuietly(socket, input, output);
      input = null;
      output = null;
      socket = null;
    }

    /**
     * Counts the attempt first, so the sixth call without a reset throws ConnectionLostException
     * before touching the network. reconnectCount returns to 0 only after the new socket connects
     * and its streams are wrapped.
     */
    public void connectSocket() throws IOException {
      if (++reconnectCount > 5) {
        throw new ConnectionLostException("Reconnection failure: server connection is lost");
      }

      close();

      InetSocketAddress address = new InetSocketAddress(host, port);
      Proxy proxy = getProxy();

      // The header prefix is rebuilt for each connection and records whether an HTTP proxy is in
      // use.
      prefixBytes = PacketIO.buildHeaderPrefix(getHost(), getPort(), "application/x-fcs", "Shockwave Flash", proxy.type() == Proxy.Type.HTTP);

      // With an HTTP proxy the socket connects straight to the proxy; other proxy types are handed
      // to the plain Socket.
      if (proxy.type() == Proxy.Type.HTTP) {
        address = (InetSocketAddress) proxy.address();
        proxy = Proxy.NO_PROXY;
        httpPrefix = "http://" + host + ":" + port;
      }

      // A TLS socket gets a new engine and getState() as its bandwidth counter, and it handshakes
      // inside connect.
      socket = sslContext == null ? new Socket(proxy) : new SslSocket(sslContext.createSSLEngine(), (BandwidthCounter) getState());
      configureSocket(socket);
      socket.connect(address);

      input = wrapInput(socket.getInputStream());
      output = wrapOutput(socket.getOutputStream());
      reconnectCount = 0;
    }
  }

  /**
   * Routes requests over another ConnectionParams by mapping its getters and streams onto the
   * target interface. Paths pass through unchanged.
   */
  final class DelegatingTarget extends ConnectionTarget {
    private ConnectionParams delegate;

    public DelegatingTarget(ConnectionParams connection) {
      this.delegate = connection;
    }

    @Override
    public String getLocalHost() {
      return this.delegate.getProtocol();
    }

    @Override
    public int getLocalPort() {
      return this.delegate.getPort();
    }

    @Override
    public String getHost() {
      return this.delegate.getPath();
    }

    @Override
    public int getPort() {
      return this.delegate.getTimeout();
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return this.delegate.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
      return this.delegate.getOutputStream();
    }

    /**
     * Calls flush2 on the delegate, which marks an RtmptConnection as closing, then drops the
     * reference.
     */
    @Override
    public void close() {
      this.delegate.flush2();
      this.delegate = null;
    }
  }

  /**
   * Reads reply bodies straight from the target, without the Poller. available() must be called
   * first, since it reads each header and sets source and remaining.
   */
  final class ReceiveStream extends InputStream {
    private InputStream source = null;
    private int remaining = 0;

    public ReceiveStream() {
    }

    @Override
    public int available() throws IOException {
      InputStream inputStream = target.getInputStream();
      int avail = inputStream.available();

      // Nothing pending: send an idle to ask for data unless a request is already outstanding, and
      // report 0.
      if (avail == 0 && remaining == 0) {
        if (!awaitingReply) {
          sendIdle();
        }
        return 0;
      } else if (remaining > 0) {
        return Math.min(remaining, avail);
      }

      // A new reply: consume its header and start counting its body.
      awaitingReply = false;
      source = inputStream;
      remaining = readHeader(inputStream);
      return remaining;
    }

    /**
     * Does not check remaining; callers stay within what available() reported.
     */
    @Override
    public int read() throws IOException {
      int val = source.read();
      addBytesRead(1);
      --remaining;
      return val;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      // Reads stop at the end of the current body.
      int read = source.read(b, off, Math.min(len, remaining));
      addBytesRead(read);
      remaining -= read;
      return read;
    }
  }

  /**
   * Outgoing side of the tunnel, shared by every getOutputStream caller.
   */
  final class SendStream extends OutputStream {
    private RtmpChunkStream cipher = null;

    public SendStream() {
    }

    public void setCipher(RtmpChunkStream cipher) {
      this.cipher = cipher;
    }

    @Override
    public void write(int b) throws IOException {
      write(new byte[]{(byte) b}, 0, 1);
    }

    /**
     * Once close() installs an outbound cipher, the caller's bytes are encrypted in place. Before
     * close() each write is its own send request; afterwards it is appended to outBuffer for the
     * Poller. Growth doubles the larger of the old and the needed size: 120 KB buffered plus a 10
     * KB write into 128 KB needs 130 KB, so the new buffer is 260 KB.
     */
    @Override
    public void write(byte b[], int off, int len) throws IOException {
      if (cipher != null) {
        cipher.encrypt(b, off, b, off, len);
      }

      if (buffering) {
        synchronized (bufferLock) {
          if (bufferedLength + len >= outBuffer.length) {
            byte[] tmp = new byte[Math.max(outBuffer.length, bufferedLength + len) * 2];
            System.arraycopy(outBuffer, 0, tmp, 0, bufferedLength);
            outBuffer = tmp;
          }
          System.arraycopy(b, off, outBuffer, bufferedLength, len);
          bufferedLength += len;
        }
      } else {
        sendData(b, off, len);
      }
    }

    /**
     * Nothing to flush here: bytes either went out in write or wait for the Poller.
     */
    @Override
    public void flush() throws IOException {
    }
  }
}
