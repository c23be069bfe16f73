/*
 * Wraps each connection built by another factory so that every call passes straight through,
 * except setListener. setListener installs a LimitedHandler around the caller's listener. Once the
 * limit of data callbacks is reached, incoming data is no longer forwarded, and every later data
 * callback reaches the listener as onError instead.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public final class GuardedConnectionFactory implements ConnectionFactory {
  private final ConnectionFactory delegate;

  public GuardedConnectionFactory(final ConnectionFactory factory) {
    delegate = factory;
  }

  @Override
  public ConnectionParams createConnection(final String protocol, final String host, final int port, final Map<String, Object> params) {
    return new GuardedConnection(
      delegate.createConnection(protocol, host, port, params)
    );
  }

  static final class GuardedConnection implements ConnectionParams {
    private final ConnectionParams connection;

    public GuardedConnection(final ConnectionParams connectionParams) {
      connection = connectionParams;
    }

    @Override
    public String getHost() {
      return connection.getHost();
    }

    @Override
    public String getProtocol() {
      return connection.getProtocol();
    }

    @Override
    public int getPort() {
      return connection.getPort();
    }

    @Override
    public String getPath() {
      return connection.getPath();
    }

    @Override
    public int getTimeout() {
      return connection.getTimeout();
    }

    @Override
    public BandwidthMonitor getState() {
      return connection.getState();
    }

    @Override
    public Map<String, Object> getParameters() {
      return connection.getParameters();
    }

    @Override
    public void setListener(final ConnectionParams.ConnectionListener listener) throws IOException {
      // A new LimitedHandler is made on each call, so setting a listener again restarts the count
      // at zero. The limit here is 18000.
      connection.setListener(
        new LimitedHandler(listener, 18000)
      );
    }

    @Override
    public void close() {
      connection.close();
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return connection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
      return connection.getOutputStream();
    }

    @Override
    public void flush2() {
      connection.flush2();
    }
  }

  // Forwards incoming data until the packet limit is reached, then reports an error instead.
  static final class LimitedHandler implements ConnectionParams.ConnectionListener {
    private final ConnectionParams.ConnectionListener handler;
    private final int limit;
    /**
     * Counts every onData call, including calls already past the limit.
     */
    private int count = 0;

    public LimitedHandler(final ConnectionParams.ConnectionListener connectionHandler, final int packetLimit) {
      handler = connectionHandler;
      limit = packetLimit;
    }

    @Override
    public void onConnected() {
      handler.onConnected();
    }

    @Override
    public void onData(final InputStream stream, final int rawLength) {
      // Pre-increment with < forwards calls 1 to limit-1. With limit 18000, calls 1 to 17999 pass,
      // and call 18000 and every later one become errors without the stream being read.
      if (++count < limit) {
        handler.onData(stream, rawLength);
      }
      else {
        // The message is the client name followed by text that ProtocolGuard.unpackString rebuilds
        // from the fixed order and words.
        handler.onError(
          RtmpClient.getClientName() + ProtocolGuard.unpackString(new int[] { 5, 2, 7, 1, 0, 3, 6, 4 }, new long[] { 
            8530134853774303596L, 
            7958539435861024886L, 
            7957413514647117923L,
            8367799658397002095L,
            7308613671753425004L,
            8368097127831791983L
          })
        );
      }
    }

    @Override
    public void onError(final String message) {
      handler.onError(message);
    }
  }
}
