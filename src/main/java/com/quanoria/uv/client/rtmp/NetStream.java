/*
 * Binds one stream to a connected NetConnection's RtmpClient and passes every stream operation to
 * that client. For publishing, attached camera and microphone listeners push each frame to the
 * client, counting audio and video frames separately for getInfo. For playing, the IVideo given to
 * play supplies the playback figures and also receives metadata, cue points and data messages from
 * the Listener.
 */
package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.stream.MediaData;

import java.util.Map;

import rtmp.BaseNetStream;
import rtmp.MediaHandler;
import rtmp.RtmpClient;

/**
 * A stream over a {@link NetConnection}: publishes what an attached camera and microphone
 * produce, or plays a stream into an {@link IVideo}. The server stream is created at once; publish
 * and play wait for it.
 */
public class NetStream extends BaseNetStream {
    /**
     * The client is taken once, in the constructor, so the connection must already have connected.
     * A later reconnect creates a new client that this stream does not use.
     */
    private final RtmpClient client;
    private final FrameStats audioStats = new FrameStats();
    private final FrameStats videoStats = new FrameStats();
    private ICamera camera = null;
    private IMicrophone microphone = null;
    private IVideo video = null;
    private boolean paused = false;

    /**
     * Video frames go through the video counters before they are pushed. The value pushed is what
     * recordFrame returns.
     */
    private final ICamera.IListener cameraListener = new ICamera.IListener() {
        public void onVideoData(final MediaData data) {
            client.pushVideo(NetStream.this, videoStats.recordFrame(data));
        }

        public void onFlvData(final MediaData data) {
            // FLV data frames are pushed as they are and are not counted.
            client.pushData(NetStream.this, data);
        }
    };

    private final IMicrophone.IListener microphoneListener = new IMicrophone.IListener() {
        public void onAudioData(final MediaData data) {
            client.pushAudio(NetStream.this, audioStats.recordFrame(data));
        }
    };

    public NetStream(final INetConnection connection) {
        // The connection must be this package's NetConnection, or the cast throws
        // ClassCastException.
        this.client = ((NetConnection) connection).rtmpClient;
        client.attachStream(connection, this, new Listener());
    }

    public void attachAudio(final IMicrophone microphone) {
        // The old device's listener is removed first, so frames from a replaced device stop.
        // Passing null only detaches.
        if (this.microphone != null) {
            this.microphone.removeListener(microphoneListener);
        }
        this.microphone = microphone;
        if (microphone != null) {
            microphone.addListener(microphoneListener);
        }
    }

    public void attachCamera(final ICamera camera, final int snapshotMilliseconds) {
        // The camera is swapped the same way as the microphone.
        if (this.camera != null) {
            this.camera.removeListener(cameraListener);
        }
        this.camera = camera;
        if (camera != null) {
            camera.addListener(cameraListener);
        }
    }

    public void publish(final String name, final String type) {
        client.publishStream(this, name, type);
    }

    /**
     * Plays into the video: the stream name, then optionally start and length in seconds.
     */
    public void play(final IVideo video, final Object... arguments) {
        // The video is stored before the play request, so the Listener can already forward events
        // to it.
        this.video = video;
        client.playStream(this, video, arguments);
    }

    public void send(final String handlerName, final Object... arguments) {
        client.sendStream(this, handlerName, arguments);
    }

    public void pause() {
        // The local flag is changed before the request is sent. togglePause relies on this flag
        // alone.
        paused = true;
        client.pauseStream(this);
    }

    public void resume() {
        paused = false;
        client.resumeStream(this);
    }

    public void togglePause() {
        // This follows only pause and resume calls made on this object.
        if (paused) {
            resume();
        } else {
            pause();
        }
    }

    public void seek(final double milliseconds) {
        client.seekStream(this, milliseconds);
    }

    public void receiveAudio(final boolean flag) {
        client.receiveAudio(this, flag);
    }

    public void receiveVideo(final boolean flag) {
        client.receiveVideo(this, flag);
    }

    @Override
    public void close() {
        // Devices are detached before the stream closes, so no frame is pushed after closeStream.
        attachAudio(null);
        attachCamera(null, 0);
        client.closeStream(this);
        super.close();
    }

    /**
     * The published audio and video: duration, frames and bytes.
     */
    public Info getInfo() {
        // The figures are read from the counters without any locking, so they can be slightly out
        // of step with each other.
        return new Info(audioStats.timestamp, audioStats.frameCount, audioStats.totalBytes,
                videoStats.timestamp, videoStats.frameCount, videoStats.totalBytes);
    }

    /**
     * Bytes queued for sending on this stream (with an upload bandwidth limit).
     */
    public int bufferSize() {
        // This needs the stream to have been attached when it was constructed, as do the other
        // client calls.
        return client.getStreamBufferSize(this);
    }

    /**
     * Drops the packets queued for sending on this stream.
     */
    public int clearBuffer() {
        return client.clearStreamBuffer(this);
    }

    public double bufferLength() {
        // This and the playback figures below are 0 until play has supplied a video.
        return video == null ? 0 : video.bufferLength();
    }

    public long bytesLoaded() {
        return video == null ? 0 : video.bytesLoaded();
    }

    public long bytesTotal() {
        return video == null ? 0 : video.bytesTotal();
    }

    public double currentFPS() {
        return video == null ? 0 : video.fps();
    }

    public double liveDelay() {
        return video == null ? 0 : video.liveDelay();
    }

    public double time() {
        return video == null ? 0 : video.time();
    }

    public ICamera getCamera() {
        return camera;
    }

    public IMicrophone getMicrophone() {
        return microphone;
    }

    public IVideo getVideo() {
        return video;
    }

    /**
     * Passes the stream's events to the listeners, and its metadata, cue points and data
     * messages to the video too.
     */
    final class Listener extends MediaHandler.ListenerAdapter {
        @Override
        public void onNetStatus(final Map<String, Object> info) {
            fireNetStatus(info);
        }

        @Override
        public void onMetaData(final Map<String, Object> info) {
            if (video != null) {
                // The video receives metadata before the listeners do. The same order holds for
                // cue points.
                video.onMetaData(info);
            }
            fireMetaData(info);
        }

        @Override
        public void onCuePoint(final Map<String, Object> info) {
            if (video != null) {
                video.onCuePoint(info);
            }
            fireCuePoint(info);
        }

        @Override
        public void onPlayStatus(final Map<String, Object> info) {
            firePlayStatus(info);
        }

        /**
         * Custom data events reach only the video, and are dropped when there is none.
         */
        @Override
        public void onCustomEvent(final String name, final Map<String, Object> info) {
            if (video != null) {
                video.onSetDataFrame(name, info);
            }
        }

        @Override
        public void onIOError(final String message) {
            fireIOError(message);
        }

        @Override
        public void onAsyncError(final String message, final Exception e) {
            fireAsyncError(message, e);
        }
    }
}
