/*
 * A contract between the connection, stream and shared-object classes and the handler that serves
 * them. It covers state and name queries, remote calls, stream control and media pushes keyed by
 * the INetStream, and shared-object operations keyed by the ISharedObject. Events come back
 * through the nested listener interfaces. ConnectionListener combines the stream, shared-object
 * and connection callbacks, and ListenerAdapter lets a caller override only the callbacks it
 * needs.
 */
package rtmp;

import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;
import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.ISharedObject;
import com.quanoria.uv.client.rtmp.IVideo;
import com.quanoria.uv.stream.MediaData;

import java.util.List;
import java.util.Map;

public interface MediaHandler {
  /**
   * The connection states, in the order a connection passes them.
   */
  public static final byte STATE_CONNECTING = 0;
  public static final byte STATE_HANDSHAKE = 1;
  public static final byte STATE_CONNECT_SENT = 2;
  public static final byte STATE_CONNECTED = 3;
  public static final byte STATE_CLOSING = 4;
  public static final byte STATE_CLOSED = 5;

  /**
   * NamedHandler starts in STATE_CLOSED.
   */
  int getState();

  String getName();

  boolean isEnabled();

  ProtocolLayerInfo getProtocolInfo();

  int getUploadBufferSize();

  void call(String cmd, Responder caller, Object... args);

  /**
   * NamedHandler implements this and close as no-ops, so subclasses that need them must override
   * both.
   */
  void onEvent(String type, boolean isShared, Object data);

  void close(Map<String, Object> status);

  void setMaxUploadBandwidth(int v);

  /**
   * attachStream and attachSharedObject both take a ConnectionListener, so one object can receive
   * a stream's events and the connection-level callbacks.
   */
  void attachStream(INetConnection connection, INetStream stream, ConnectionListener listener);

  int clearStreamBuffer(INetStream stream);

  int getStreamBufferTime(INetStream stream);

  int getStreamBufferSize(INetStream stream);

  void publishStream(INetStream stream, String name, String type);

  void pushAudio(INetStream stream, MediaData data);

  void pushVideo(INetStream stream, MediaData data);

  void pushData(INetStream stream, MediaData data);

  void sendStream(INetStream stream, String name, Object... args);

  void playStream(INetStream stream, IVideo video, Object... args);

  void pauseStream(INetStream stream);

  void resumeStream(INetStream stream);

  void receiveAudio(INetStream stream, boolean enabled);

  void receiveVideo(INetStream stream, boolean enabled);

  void seekStream(INetStream stream, double offset);

  void closeStream(INetStream stream);

  void attachSharedObject(final INetConnection connection, final ISharedObject so, final String path, final ConnectionListener listener);

  void setSharedProperty(ISharedObject so, String k, Object v);

  Map<String, Object> getSharedData(ISharedObject so);

  int getSharedVersion(ISharedObject so);

  void sendShared(ISharedObject so, String cmd, Object... args);

  void closeShared(ISharedObject so);

  /**
   * These callbacks carry no source argument. StreamInfo pairs each stream with one of these
   * listeners, so a listener knows its stream from how it was registered.
   */
  public interface StreamListener {
    void onMetaData(final Map<String, Object> map);

    void onNetStatus(final Map<String, Object> map);

    void onCuePoint(final Map<String, Object> map);

    void onPlayStatus(final Map<String, Object> map);

    void onCustomEvent(String name, Map<String, Object> map);

    void onIOError(final String message);
  }

  /**
   * Changes arrive as one list per sync, the same form that SharedObjectBase.fireSync hands to its
   * own listeners.
   */
  public interface SharedObjectListener {
    void onSync(List<ISharedObject.Change> changes);
  }

  /**
   * Joins the stream and shared-object callbacks with errors, bandwidth reports, peer bandwidth
   * and window acknowledgement size, so one listener can follow a whole connection.
   */
  public interface ConnectionListener extends StreamListener, SharedObjectListener {
    void onAsyncError(final String message, final Exception e);

    void onSecurityError(final String message);

    void onBandwidthReport(final long sent, final long received);

    void onPeerBandwidth(int bandwidth);

    void onWindowAcknowledgementSize(int windowSize);
  }

  /**
   * Every method is empty, so a subclass overrides only the events it handles and silently drops
   * the rest.
   */
  public static class ListenerAdapter implements ConnectionListener {
    @Override
    public void onAsyncError(final String message, final Exception e) {
    }

    @Override
    public void onIOError(final String message) {
    }

    @Override
    public void onSecurityError(final String message) {
    }

    @Override
    public void onCuePoint(final Map<String, Object> map) {
    }

    @Override
    public void onMetaData(final Map<String, Object> map) {
    }

    @Override
    public void onNetStatus(final Map<String, Object> map) {
    }

    @Override
    public void onPlayStatus(final Map<String, Object> map) {
    }

    @Override
    public void onCustomEvent(final String name, final Map<String, Object> map) {
    }

    @Override
    public void onSync(final List<ISharedObject.Change> changes) {
    }

    @Override
    public void onBandwidthReport(final long sent, final long received) {
    }

    @Override
    public void onPeerBandwidth(final int bandwidth) {
    }

    @Override
    public void onWindowAcknowledgementSize(final int windowSize) {
    }
  }
}
