/*
 * Holds the state shared by net stream implementations: the client target, an AMF0 encoding, the
 * buffer time, the StreamInfo a handler attaches, and a listener set notified by the protected
 * fire methods. close() only drops all listeners, so later fire calls reach nobody. FrameStats
 * keeps a running timestamp, frame count and byte total over media frames.
 */
package rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.stream.MediaData;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BaseNetStream implements INetStream {

  public final class FrameStats {
    public int timestamp = 0;
    public int frameCount = 0;
    public int totalBytes = 0;

    public MediaData recordFrame(final MediaData data) {
      // The first frame is pinned to 0 whatever its rtime, and each later frame adds its own
      // rtime. For example, rtimes 40, 33, 33 give timestamps 0, 33, 66.
      timestamp = frameCount == 0 ? 0 : timestamp + data.rtime;
      ++frameCount;
      totalBytes += data.size();
      return data;
    }
  }

  private Object clientTarget = this;
  private ObjectEncoding encoding = ObjectEncoding.AMF0;
  private Collection<IListener> listeners = new CopyOnWriteArraySet<>();
  private StreamInfo info = null;
  /**
   * Stored without a range check. StreamInfo.getBufferLength reads it through bufferTime() and
   * raises anything below 100 to 100.
   */
  private double bufferSeconds = 0.0d;

  @Override
  public void client(final Object value) {
    clientTarget = (value == null) ? this : value;
  }

  @Override
  public Object client() {
    return clientTarget;
  }

  @Override
  public ObjectEncoding objectEncoding() {
    return encoding;
  }

  @Override
  public double bufferTime() {
    return bufferSeconds;
  }

  @Override
  public void bufferTime(final double seconds) {
    bufferSeconds = seconds;
  }

  @Override
  public void close() {
    // Listeners removed here are not restored, so a stream must register them again to get further
    // events.
    listeners.clear();
  }

  @Override
  public void addEventListener(final IListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeEventListener(final IListener listener) {
    listeners.remove(listener);
  }

  public final StreamInfo getStreamInfo() {
    return info;
  }

  public void setStreamInfo(final StreamInfo info) {
    this.info = info;
  }

  /**
   * Every listener is called in order with this stream as the source. An exception from one
   * listener skips the listeners after it.
   */
  protected final void fireAsyncError(final String message, final Exception e) {
    for (final IListener listener : listeners) {
      listener.onAsyncError(this, message, e);
    }
  }

  protected final void fireCuePoint(final Map<String, Object> map) {
    for (final IListener listener : listeners) {
      listener.onCuePoint(this, map);
    }
  }

  protected final void fireIOError(final String message) {
    for (final IListener listener : listeners) {
      listener.onIOError(this, message);
    }
  }

  protected final void fireMetaData(final Map<String, Object> map) {
    for (final IListener listener : listeners) {
      listener.onMetaData(this, map);
    }
  }

  protected final void fireNetStatus(final Map<String, Object> map) {
    for (final IListener listener : listeners) {
      listener.onNetStatus(this, map);
    }
  }

  protected final void firePlayStatus(final Map<String, Object> map) {
    for (final IListener listener : listeners) {
      listener.onPlayStatus(this, map);
    }
  }
}
