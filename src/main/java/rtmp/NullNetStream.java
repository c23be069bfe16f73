/*
 * A stream that does nothing. Every action method is empty, every numeric query returns 0, camera,
 * microphone and video are null, and getInfo gives a new Info. It inherits listener handling, the
 * client target, buffer time and StreamInfo from BaseNetStream, so those still store values even
 * though no media flows.
 */
package rtmp;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.client.rtmp.IVideo;

public class NullNetStream extends BaseNetStream {

  @Override
  public Info getInfo() {
    // A new Info is created on each call, so callers never share one.
    return new Info();
  }

  @Override
  public ICamera getCamera() {
    // Callers must handle null here and from getMicrophone and getVideo.
    return null;
  }

  @Override
  public IMicrophone getMicrophone() {
    return null;
  }

  @Override
  public IVideo getVideo() {
    return null;
  }

  @Override
  public void attachAudio(final IMicrophone microphone) {
  }

  @Override
  public void attachCamera(final ICamera camera, final int snapshotMilliseconds) {
  }

  @Override
  public double bufferLength() {
    return 0;
  }

  @Override
  public int bufferSize() {
    return 0;
  }

  @Override
  public long bytesLoaded() {
    return 0;
  }

  @Override
  public long bytesTotal() {
    return 0;
  }

  @Override
  public int clearBuffer() {
    return 0;
  }

  @Override
  public double currentFPS() {
    return 0;
  }

  @Override
  public double liveDelay() {
    return 0;
  }

  @Override
  public void pause() {
  }

  @Override
  public void play(final IVideo video, final Object... args) {
  }

  @Override
  public void publish(final String name, final String type) {
  }

  @Override
  public void receiveAudio(final boolean flag) {
  }

  @Override
  public void receiveVideo(final boolean flag) {
  }

  @Override
  public void resume() {
  }

  @Override
  public void seek(final double offset) {
  }

  @Override
  public void send(final String handlerName, final Object... args) {
  }

  @Override
  public double time() {
    return 0;
  }

  @Override
  public void togglePause() {
  }
}
