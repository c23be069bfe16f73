/*
 * Forwards media stream callbacks to a target acceptor, either on the calling thread when there is
 * no executor or as tasks on an executor. Every callback, release included, goes through one
 * synchronized dispatch.
 */
package rtmp;

import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.ExecutorService;

public final class AsyncMediaStream implements IMediaStreamAcceptor {
  private final IMediaStreamAcceptor target;
  private final ExecutorService executor;

  public AsyncMediaStream(IMediaStreamAcceptor target, ExecutorService executor, boolean wrapped) {
    this.target = target;
    // When wrapped is false, a non-null executor is passed through ExecutorFactory.wrapExecutor;
    // when it is true, the executor is used as given. A null executor makes every callback run
    // inline.
    this.executor = wrapped ? executor : executor == null ? null : ExecutorFactory.wrapExecutor(executor);
  }

  public void onAudioData(final MediaData data) {
    dispatch(new Runnable() {
      public void run() {
        target.onAudioData(data);
      }
    });
  }

  public void onVideoData(final MediaData data) {
    dispatch(new Runnable() {
      public void run() {
        target.onVideoData(data);
      }
    });
  }

  public void onNotify(final Object notify) {
    dispatch(new Runnable() {
      public void run() {
        target.onNotify(notify);
      }
    });
  }

  public void release() {
    dispatch(new Runnable() {
      public void run() {
        // The executor is shut down inside the release task itself, after the target has been
        // released.
        target.release();
        if (executor != null) {
          executor.shutdown();
        }
      }
    });
  }

  /**
   * Synchronized, so concurrent callers hand tasks to the executor one at a time, in the order
   * they get the lock. Without an executor the target runs on the caller's thread while this lock
   * is held.
   */
  private synchronized void dispatch(Runnable r) {
    if (executor == null) {
      r.run();
    } else {
      executor.execute(r);
    }
  }
}
