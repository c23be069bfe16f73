package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;

import java.util.Map;

/**
 * A one-way streaming channel over a connection.
 */
public interface INetStream {

    /**
     * Live stream mode.
     */
    String LIVE = "live";

    /**
     * Recording mode.
     */
    String RECORD = "record";

    /**
     * Appending recording mode.
     */
    String APPEND = "append";

    /**
     * Data has started.
     */
    String DATA_START = "NetStream.Data.Start";

    /**
     * The file structure is invalid.
     */
    String PLAY_FILE_STRUCTURE_INVALID = "NetStream.Play.FileStructureInvalid";

    /**
     * No supported track was found.
     */
    String PLAY_NO_SUPPORTED_TRACK_FOUND = "NetStream.Play.NoSupportedTrackFound";

    /**
     * An invalid argument was passed.
     */
    String INVALID_ARGUMENT = "NetStream.InvalidArg";

    /**
     * Clearing succeeded.
     */
    String CLEAR_SUCCESS = "NetStream.Clear.Success";

    /**
     * Clearing failed.
     */
    String CLEAR_FAILED = "NetStream.Clear.Failed";

    /**
     * Publishing has started.
     */
    String PUBLISH_START = "NetStream.Publish.Start";

    /**
     * The stream name is already in use.
     */
    String PUBLISH_BADNAME = "NetStream.Publish.BadName";

    /**
     * A stream request failed.
     */
    String FAILED = "NetStream.Failed";

    /**
     * Publishing has stopped.
     */
    String UNPUBLISH_SUCCESS = "NetStream.Unpublish.Success";

    /**
     * Recording has started.
     */
    String RECORD_START = "NetStream.Record.Start";

    /**
     * Recording is not allowed.
     */
    String RECORD_NOACCESS = "NetStream.Record.NoAccess";

    /**
     * Recording has stopped.
     */
    String RECORD_STOP = "NetStream.Record.Stop";

    /**
     * Recording failed.
     */
    String RECORD_FAILED = "NetStream.Record.Failed";

    /**
     * Insufficient bandwidth to play the stream.
     */
    String PLAY_INSUFFICIENT_BW = "NetStream.Play.InsufficientBW";

    /**
     * Playback has started.
     */
    String PLAY_START = "NetStream.Play.Start";

    /**
     * The stream to play can't be found.
     */
    String PLAY_STREAM_NOT_FOUND = "NetStream.Play.StreamNotFound";

    /**
     * Playback has stopped.
     */
    String PLAY_STOP = "NetStream.Play.Stop";

    /**
     * Playback failed.
     */
    String PLAY_FAILED = "NetStream.Play.Failed";

    /**
     * Playback was reset.
     */
    String PLAY_RESET = "NetStream.Play.Reset";

    /**
     * Publishing of the played stream has started.
     */
    String PLAY_PUBLISH_NOTIFY = "NetStream.Play.PublishNotify";

    /**
     * Publishing of the played stream has stopped.
     */
    String PLAY_UNPUBLISH_NOTIFY = "NetStream.Play.UnpublishNotify";

    /**
     * Playback switched.
     */
    String PLAY_SWITCH = "NetStream.Play.Switch";

    /**
     * Playback has completed.
     */
    String PLAY_COMPLETE = "NetStream.Play.Complete";

    /**
     * Seek notification.
     */
    String SEEK_NOTIFY = "NetStream.Seek.Notify";

    /**
     * Seek failed.
     */
    String SEEK_FAILED = "NetStream.Seek.Failed";

    /**
     * Playback paused.
     */
    String PAUSE_NOTIFY = "NetStream.Pause.Notify";

    /**
     * Playback unpaused.
     */
    String UNPAUSE_NOTIFY = "NetStream.Unpause.Notify";

    /**
     * Returns how many seconds of data are currently buffered.
     *
     * @return how many seconds of data are currently buffered.
     */
    double bufferLength();

    /**
     * Returns the number of bytes of data that have been loaded.
     *
     * @return the number of bytes of data that have been loaded.
     */
    long bytesLoaded();

    /**
     * Returns the total size in bytes of the data.
     *
     * @return the total size in bytes of the data.
     */
    long bytesTotal();

    /**
     * Returns the size of the buffer.
     *
     * @see #bufferLength()
     */
    int bufferSize();

    /**
     * Gets how long the stream should buffer data before it begins playing, in seconds.
     *
     * @return how long the stream should buffer data before it begins
     *         playing this stream, in seconds.
     */
    double bufferTime();

    /**
     * Specifies the number of seconds to buffer data before starting to display the video.
     *
     * @param seconds number of seconds to buffer data before starting to display the video.
     */
    void bufferTime(double seconds);

    /**
     * Clears the buffered data.
     *
     * @return result code of the operation.
     */
    int clearBuffer();

    /**
     * Returns information about the stream.
     *
     * @return stream information.
     */
    Info getInfo();

    /**
     * Returns the object to which callback methods are dispatched.
     *
     * @return object to which callback methods are dispatched.
     */
    Object client();

    /**
     * Sets the object to which callback methods are dispatched.
     *
     * @param object object to which callback methods are dispatched.
     */
    void client(Object object);

    /**
     * Retrieves the object encoding (AMF version) for this NetStream
     * object.
     *
     * @return object encoding for this NetStream object
     */
    ObjectEncoding objectEncoding();

    /**
     * Returns the current frames per second (fps) being displayed.
     *
     * @return the current frames per second (fps) being displayed
     */
    double currentFPS();

    /**
     * Returns the live delay in seconds.
     *
     * @return the live delay in seconds
     */
    double liveDelay();

    /**
     * Returns the position of the playhead, in seconds.
     *
     * @return the position of the playhead, in seconds
     */
    double time();

    /**
     * Attaches an audio stream from a microphone to this stream.
     *
     * @param microphone the object to attach.
     */
    void attachAudio(IMicrophone microphone);

    /**
     * Attaches a video stream from a video camera to this stream.
     *
     * @param camera  the object to attach
     * @param snapshotMilliseconds snapshot interval in milliseconds.
     */
    void attachCamera(ICamera camera, int snapshotMilliseconds);

    /**
     * Stops playing all data on the stream.
     */
    void close();

    /**
     * Pauses playback of a video stream.
     */
    void pause();

    /**
     * Plays a stream.
     *
     * @param video                 the video object that receives the data.
     * @param additionalParameters  play parameters.
     */
    void play(IVideo video, Object... additionalParameters);

    /**
     * Publishes a stream.
     *
     * @param name          the name of the stream.
     * @param type          the type of publishing: {@link #LIVE}, {@link #RECORD} or {@link #APPEND}.
     */
    void publish(String name, String type);

    /**
     * Specifies whether audio is received on this stream.
     */
    void receiveAudio(boolean flag);

    /**
     * Specifies whether video is received on this stream.
     */
    void receiveVideo(boolean flag);

    /**
     * Resumes playback of a video stream (which was previously paused with {@link #pause()}).
     */
    void resume();

    /**
     * Seeks to the specified location.
     */
    void seek(double milliseconds);

    /**
     * Sends a message on this stream.
     *
     * @param dataHandlerName the name of the handler.
     * @param additionalParameters  the handler arguments.
     */
    void send(String dataHandlerName, Object... additionalParameters);

    /**
     * Pauses playback of a video stream if it is playing, resumes playback if it is paused.
     */
    void togglePause();

    /**
     * Adds an event listener to this stream.
     *
     * @param listener the listener to be added.
     */
    void addEventListener(IListener listener);

    /**
     * Removes an event listener from this stream.
     *
     * @param listener the listener to be removed.
     * @see #addEventListener(INetStream.IListener)
     */
    void removeEventListener(IListener listener);

    /**
     * Returns the attached camera.
     *
     * @return the attached camera.
     */
    ICamera getCamera();

    /**
     * Returns the attached microphone.
     *
     * @return the attached microphone.
     */
    IMicrophone getMicrophone();

    /**
     * Returns the video object which displays data from this stream.
     *
     * @return the video object which displays data from this stream.
     */
    IVideo getVideo();

    /**
     * Listener for stream events. All six methods must be implemented; extend ListenerAdapter to
     * handle only some of them.
     */
    public interface IListener {

        /**
         * Receives an exception during an asynchronous function execution.
         *
         * @param netStream the NetStream that triggered the event.
         * @param source    the internal function which caused the event.
         * @param error     the exception caught when the function was executed.
         */
        void onAsyncError(INetStream netStream, String source, Exception error);

        /**
         * Receives notification of input/output errors.
         *
         * @param netStream the NetStream that triggered the event.
         * @param message   a status description.
         */
        void onIOError(INetStream netStream, String message);

        /**
         * Receives notification of a status or error.
         *
         * @param netStream the NetStream that triggered the event.
         * @param info      status information.
         */
        void onNetStatus(INetStream netStream, Map<String, Object> info);

        /**
         * Provides cue point information.
         *
         * @param netStream the NetStream that triggered the event.
         * @param info   information about the cue point.
         * @see INetStream#play(IVideo, Object...)
         */
        void onCuePoint(INetStream netStream, Map<String, Object> info);

        /**
         * Provides metadata information.
         *
         * @param netStream the NetStream that triggered the event.
         * @param info   the metadata.
         * @see INetStream#play(IVideo, Object...)
         */
        void onMetaData(INetStream netStream, Map<String, Object> info);

        /**
         * Provides play status information.
         *
         * @param netStream the NetStream that triggered the event.
         * @param info   play status information.
         * @see INetStream#play(IVideo, Object...)
         */
        void onPlayStatus(INetStream netStream, Map<String, Object> info);
    }

    /**
     * No-op listener for {@link IListener}.
     */
    public static class ListenerAdapter implements IListener {

        /**
         * Every callback here is empty. Errors, status, cue point, metadata and play status
         * reports reach nothing unless the matching method is overridden.
         */
        public void onAsyncError(final INetStream netStream, final String source, final Exception error) {}

        public void onIOError(final INetStream netStream, final String msg) {}

        public void onNetStatus(final INetStream netStream, final Map<String, Object> info) {}

        public void onCuePoint(INetStream netStream, Map<String, Object> info) {}

        public void onMetaData(INetStream netStream, Map<String, Object> info) {}

        public void onPlayStatus(INetStream netStream, Map<String, Object> info) {}
    }

    /**
     * Information about a {@code INetStream}
     * @see INetStream#getInfo()
     */
    public final static class Info {

        /**
         * All six counters are final and set once in the constructor, so an Info never changes
         * after it is created.
         */
        public final long audioDuration;

        public final long audioFrames;

        public final long audioSize;

        public final long videoDuration;

        public final long videoFrames;

        public final long videoSize;

        /**
         * Creates a new Info instance.
         */
        public Info(final long audioDuration, final long audioFrames, final long audioSize, final long videoDuration, final long videoFrames, final long videoSize) {
            // All six parameters are long and positional: audio comes before video, and each group
            // is ordered duration, frames, size. Swapped arguments still compile.
            this.audioDuration = audioDuration;
            this.audioFrames = audioFrames;
            this.audioSize = audioSize;
            this.videoDuration = videoDuration;
            this.videoFrames = videoFrames;
            this.videoSize = videoSize;
        }

        /**
         * Every counter is zero.
         */
        public Info() {
            this(0, 0, 0, 0, 0, 0);
        }

        @Override
        public String toString() {
            // new Info(1, 2, 3, 4, 5, 6) prints "INetStream.Info [audio (duration/frames/size):
            // 1/2/3, video (duration/frames/size): 4/5/6]". Info is final, so the simple name is
            // always Info.
            return "INetStream." + getClass().getSimpleName() + " ["
                    + "audio (duration/frames/size): " + this.audioDuration + "/" + this.audioFrames + "/" + this.audioSize + ", "
                    + "video (duration/frames/size): " + this.videoDuration + "/" + this.videoFrames + "/" + this.videoSize + "]";
        }
    }
}
