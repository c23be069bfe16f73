/*
 * Binds one stream to its channel id, stream id and listener, with active, video and metadata
 * fields that the handler updates.
 */
package rtmp;

import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.IVideo;
import com.quanoria.uv.client.rtmp.video.EmptyVideo;

import java.util.HashMap;
import java.util.Map;

public final class StreamInfo {
  public final int channelId;
  public final int streamId;
  public final INetStream stream;
  public final MediaHandler.StreamListener listener;
  public boolean active = false;
  public IVideo video = new EmptyVideo();
  public Map<String, Object> metadata = new HashMap<>();

  public StreamInfo(final int channel, final int id, final INetStream stream, final MediaHandler.StreamListener handler) {
    this(channel, id, stream, handler, null);
  }

  public StreamInfo(final int channel, final int id, final INetStream stream, final MediaHandler.StreamListener handler, final IVideo streamVideo) {
    channelId = channel;
    streamId = id;
    this.stream = stream;
    listener = handler;
    // The four-argument constructor passes null here, which overwrites the EmptyVideo default, so
    // video can be null.
    video = streamVideo;
  }

  public int getBufferLength() {
    final int v = (int) stream.bufferTime();
    // bufferTime() is cast to int, dropping the fraction, and raised to at least 100. For example,
    // 2.5 gives 100 and 250.7 gives 250.
    return ((v < 100) ? 100 : v);
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality is identity, while the hash comes from the stream. Equal objects are the same
    // instance and so share a hash, which keeps the equals and hashCode contract.
    return (this == obj);
  }

  @Override
  public int hashCode() {
    return stream.hashCode();
  }

  @Override
  public String toString() {
    return "NetStreamInfo [" + channelId + "," + streamId + "," + active + "]";
  }
}
