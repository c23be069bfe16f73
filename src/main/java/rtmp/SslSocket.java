/*
 * A Socket that speaks TLS through an SSLEngine. In client mode it opens its own connection in
 * connect; in server mode it wraps an accepted plain socket and handshakes at construction.
 * connect runs doHandshake, which polls the engine's handshake status every 10 ms, and only then
 * creates the stream pair, so the streams are null until a handshake succeeds. SslInputStream
 * decrypts when available() is called, and SslOutputStream collects plaintext and encrypts it on
 * flush, with the encrypted byte counts going to a BandwidthCounter.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

public final class SslSocket extends Socket {
  /**
   * Zero-length source for handshake wraps, which only produce handshake records.
   */
  private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.wrap(new byte[] {});

  private final Socket plainSocket;
  private final SSLEngine engine;
  private final BandwidthCounter counter;

  /**
   * A 10 s limit, which doHandshake turns into 1000 checks of 10 ms.
   */
  private int handshakeTimeoutSeconds = 10;
  /**
   * 128 KB buffers used during the handshake, then handed to the streams as their plaintext
   * buffers.
   */
  private byte[] inBuffer;
  private byte[] outBuffer;
  private SslInputStream input;
  private SslOutputStream output;

  /**
   * Drives the engine from its handshake status for timeoutMillis/10 steps, with a 10 ms sleep
   * after each, so 10000 ms allows 1000 steps. It returns as soon as the status is NOT_HANDSHAKING
   * or FINISHED and throws once the steps run out. Input is read only as far as available()
   * reports.
   */
  public static void doHandshake(InputStream netInput, OutputStream netOutput, SSLEngine engine, BandwidthCounter counter, byte[] inBuffer, byte[] outBuffer, final int timeoutMillis) throws Exception {
    engine.beginHandshake();

    SSLEngineResult result;
    ByteBuffer intermediate;
    int bRead = 0;
    int bRem = 0;
    int bOff = 0;

    for (int timeout = timeoutMillis / 10; timeout > 0; timeout--) {
      switch (engine.getHandshakeStatus()) {
        case NOT_HANDSHAKING:
        case FINISHED:
          return;
        case NEED_WRAP:
          // Each handshake record is written to the network in full right after its wrap.
          result = engine.wrap(EMPTY_BUFFER, ByteBuffer.wrap(outBuffer));
          netOutput.write(outBuffer, 0, result.bytesProduced());
          netOutput.flush();
          counter.recordWriteAck(result.bytesProduced());
          break;
        case NEED_UNWRAP:
          // reading data
          bRead = netInput.available();
          if (bRead > 0) {
            bRem += netInput.read(inBuffer, bOff + bRem, bRead);
          }

          // Unwraps every complete record that is buffered. An unwrap that consumes nothing means
          // a partial record, which waits for more input while bOff and bRem carry over between
          // steps.
          while (bRem > 0) {
            intermediate = ByteBuffer.wrap(inBuffer, bOff, bRem);
            result = engine.unwrap(intermediate, ByteBuffer.wrap(outBuffer));
            bRead = result.bytesConsumed();
            if (bRead == 0) {
              break;
            }

            bOff += bRead;
            bRem -= bRead;
            counter.recordReadAck(bRead);
          }
          break;
        case NEED_TASK:
          // Delegated tasks run on this thread.
          Runnable task = engine.getDelegatedTask();
          if (task != null) {
            task.run();
          }
          break;
      }
      Thread.sleep(10);
    }

    throw new Exception("Timeout exception");
  }

  /**
   * Client mode with new 128 KB buffers; the handshake waits for connect.
   */
  public SslSocket(SSLEngine engine, BandwidthCounter counter) {
    this(engine, counter, new byte[128 * 1024], new byte[128 * 1024]);
  }

  /**
   * Client mode socket, not yet connected.
   */
  public SslSocket(SSLEngine engine, BandwidthCounter counter, byte[] inBuffer, byte[] outBuffer) {
    super();
    this.plainSocket = null;
    this.engine = engine;
    this.engine.setUseClientMode(true);
    this.counter = counter;
    this.inBuffer = inBuffer;
    this.outBuffer = outBuffer;
  }

  /**
   * Server mode over an accepted socket. The handshake runs here, so construction blocks until it
   * finishes or times out.
   */
  public SslSocket(Socket socket, SSLEngine engine) throws IOException {
    super();
    this.plainSocket = socket;
    this.engine = engine;
    this.engine.setUseClientMode(false);
    this.counter = new BandwidthCounter();
    this.inBuffer = new byte[128 * 1024];
    this.outBuffer = new byte[128 * 1024];
    connect(null);
  }

  /**
   * In client mode the base Socket connects to remote; in server mode remote is ignored and the
   * plain socket's streams are used. Handshake failures become an IOException.
   */
  public void connect(SocketAddress remote) throws IOException {
    InputStream nIn;
    OutputStream nOut;
    if (plainSocket == null) {
      super.connect(remote);
      nIn = super.getInputStream();
      nOut = super.getOutputStream();
    } else {
      nIn = plainSocket.getInputStream();
      nOut = plainSocket.getOutputStream();
    }

    try {
      SslSocket.doHandshake(nIn, nOut, engine, counter, inBuffer, outBuffer, handshakeTimeoutSeconds * 1000);
    } catch (Exception e) {
      throw new IOException("SSL handshake exception: " + e.getMessage());
    }

    // The stream pair reuses the handshake buffers as its plaintext buffers.
    this.input = new SslInputStream(nIn, inBuffer);
    this.output = new SslOutputStream(nOut, outBuffer);
  }

  /**
   * In server mode this reports the wrapped socket's peer address.
   */
  @Override
  public InetAddress getInetAddress() {
    return plainSocket == null ? super.getInetAddress() : plainSocket.getInetAddress();
  }

  public InputStream getInputStream() throws IOException {
    return input;
  }

  public OutputStream getOutputStream() throws IOException {
    return output;
  }

  /**
   * Closes the base socket and, in server mode, the wrapped socket as well.
   */
  public synchronized void close() throws IOException {
    super.close();
    if (plainSocket != null) {
      plainSocket.close();
    }
  }

  /**
   * Hands out plaintext from appBuffer, starting at appOffset and remaining bytes long; only
   * available() adds to it.
   */
  class SslInputStream extends InputStream {
    private final InputStream source;
    private byte[] appBuffer;
    private int appOffset;
    private int remaining;
    private byte[] inBuffer = new byte[32 * 1024];
    private int inOffset = 0;
    private int inRemaining = 0;

    public SslInputStream(InputStream delegate, byte[] inBuffer) {
      this.source = delegate;
      this.appBuffer = inBuffer;
      this.appOffset = 0;
      this.remaining = 0;
    }

    /**
     * Appends newly arrived bytes to the 32 KB encrypted buffer after any partial record, unwraps
     * whole records into appBuffer behind the unread plaintext, and returns the unread plaintext
     * count. When no bytes have arrived it only reports what is pending.
     */
    @Override
    public int available() throws IOException {
      SSLEngineResult result;
      ByteBuffer intermediate;
      int read = 0;
      int pos = 0;
      int inBytes = source.available();

      if (inBytes > 0) {
        pos = inOffset + inRemaining;
        read = source.read(inBuffer, pos, Math.min(inBytes, inBuffer.length - pos));
        inRemaining += read;

        while (inRemaining > 0) {
          intermediate = ByteBuffer.wrap(inBuffer, inOffset, inRemaining);
          result = engine.unwrap(intermediate, ByteBuffer.wrap(appBuffer, appOffset + remaining, appBuffer.length - (appOffset + remaining)));
          read = result.bytesConsumed();
          if (read == 0) {
            break;
          }

          inOffset += read;
          inRemaining -= read;
          remaining += result.bytesProduced();
          counter.recordReadAck(read);
        }

        // An empty buffer restarts at 0. A leftover partial record moves to the front only when it
        // starts past the middle and is shorter than its offset: inOffset 20000 with 500 bytes
        // left moves those 500 bytes to 0.
        if (inRemaining == 0) {
          inOffset = 0;
        } else if (inRemaining < inOffset && inOffset > inBuffer.length / 2) {
          System.arraycopy(inBuffer, inOffset, inBuffer, 0, inRemaining);
          inOffset = 0;
        }
      }

      return remaining;
    }

    /**
     * Does not check remaining, so callers call available() first. Taking the last byte resets
     * appOffset, so later unwraps write from the start.
     */
    @Override
    public int read() throws IOException {
      int value = appBuffer[appOffset] & 0xFF;
      if (remaining == 1) {
        appOffset = remaining = 0;
      } else {
        ++appOffset;
        --remaining;
      }
      return value;
    }

    /**
     * Returns 0, not -1, when no plaintext is pending, and copies at most remaining bytes.
     */
    @Override
    public int read(byte[] outBuffer, int off, int len) throws IOException {
      if (remaining == 0) {
        return 0;
      }

      int read = Math.min(remaining, len);
      int remains = remaining - read;

      System.arraycopy(appBuffer, appOffset, outBuffer, off, read);

      if (remains == 0) {
        appOffset = remaining = 0;
      } else {
        appOffset += read;
        remaining = remains;
      }

      return read;
    }
  }

  /**
   * Keeps plaintext in buffer from offset, remaining bytes long; nothing reaches the network until
   * flush.
   */
  class SslOutputStream extends OutputStream {
    private final OutputStream sink;
    private byte[] buffer;
    private int offset;
    private int remaining;
    private byte[] outBuffer = new byte[32 * 1024];
    private byte[] oneByte = new byte[1];

    public SslOutputStream(OutputStream delegate, byte[] outBuffer) {
      this.sink = delegate;
      this.buffer = outBuffer;
      this.offset = 0;
      this.remaining = 0;
    }

    public void write(int b) throws IOException {
      oneByte[0] = (byte) b;
      write(oneByte, 0, 1);
    }

    /**
     * When pending plus new bytes would reach the buffer size, a new buffer of twice that total is
     * made: 100 KB pending plus 40 KB into 128 KB gives 280 KB. Otherwise, when only the tail is
     * too short, the pending bytes slide to the front.
     */
    public void write(byte[] b, int off, int len) throws IOException {
      if (remaining + len >= buffer.length) {
        byte[] tmp = new byte[2 * (len + remaining)];
        System.arraycopy(buffer, offset, tmp, 0, remaining);
        buffer = tmp;
        offset = 0;
      } else if (offset + remaining + len >= buffer.length) {
        System.arraycopy(buffer, offset, buffer, 0, remaining);
        offset = 0;
      }

      System.arraycopy(b, off, buffer, offset + remaining, len);
      remaining += len;
    }

    /**
     * Wraps pending plaintext into records until all of it is consumed or the engine consumes
     * nothing, counting the encrypted bytes written. The last sink flush runs even when nothing
     * was pending.
     */
    public void flush() throws IOException {
      if (remaining > 0) {
        SSLEngineResult result;
        int written;
        int read;
        ByteBuffer out;
        out = ByteBuffer.wrap(outBuffer);
        do {
          // Each wrap fills the 32 KB outBuffer from its start, and it is written at once. Bytes
          // the engine will not consume stay for the next flush.
          out.clear();
          result = engine.wrap(ByteBuffer.wrap(buffer, offset, remaining), out);
          written = result.bytesConsumed();

          if (written == 0) {
            break;
          }

          read = result.bytesProduced();
          sink.write(outBuffer, 0, read);
          sink.flush();

          offset += written;
          remaining -= written;
          counter.recordWriteAck(read);
        } while (remaining > 0);

        // Offset rewinds only when everything went out, so leftover bytes keep their place.
        if (remaining == 0) {
          offset = 0;
        }
      }

      sink.flush();
    }
  }
}
