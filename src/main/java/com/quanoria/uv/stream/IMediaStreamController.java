package com.quanoria.uv.stream;

/**
 * The IMediaStreamController interface provides the API for
 * implementing a paced media stream.
 *
 */
public interface IMediaStreamController {

    /**
     * Starts playing of specified media stream for the specified
     * duration.
     * 
     * @param stream
     *            the media stream
     * @param duration
     *            the play duration
     */
    void play(IMediaStream stream, long duration);

    /**
     * Release all resources associated with this controller.
     */
    void release();

    /**
     * Adds a listener for information about media stream playback.
     *
     * @param listener
     *            the media stream controller listener
     */
    void addListener(IListener listener);

    /**
     * Removes a listener for information about media stream playback.
     *
     * @param listener
     *            the media stream controller listener
     */
    void removeListener(IListener listener);

    /**
     * The media stream controller listener.
     *
     */
    interface IListener {

        /**
         * Invoked when media stream playback was started.
         *
         *@param timestamp the current start time
         *@param stream the media stream
         */
        void onStart(long timestamp, IMediaStream stream);

        /**
         * Invoked when an audio sample was successfully transmitted.
         *
         *@param timestamp the current start time
         *@param data the audio data
         */
        void onAudioData(long timestamp, MediaData data);

        /**
         * Invoked when a video frame was successfully transmitted.
         *
         *@param timestamp the current start time
         *@param data the video data
         */
        void onVideoData(long timestamp, MediaData data);

        /**
         * Invoked when notification was received.
         *
         *@param timestamp the current start time
         *@param notification the notification
         */
        void onNotify(long timestamp, Object notification);
        
        /**
         * Invoked when media stream playback timed out for the
         * specified time.
         * 
         * @param timestamp
         *            the current start time
         * @param stream
         *            the media stream
         * @param time
         *            the stalled time in milliseconds
         */
        void onTimeout(long timestamp, IMediaStream stream, long time);

        /**
         * Invoked when media stream playback errored.
         *
         *@param timestamp the current start time
         *@param error the error
         *@param stream the media stream
         */
        void onException(long timestamp, IMediaStream stream, Exception error);

        /**
         * Invoked when media stream playback was stopped.
         *
         *@param timestamp the current start time
         *@param stream the media stream
         */
        void onStop(long timestamp, IMediaStream stream);

        /**
         * Invoked when this media stream controller was released.
         *
         *@param timestamp the current start time
         */
        void onRelease(long timestamp);
    }

    /**
     * The adapter that implements the
     * {@link com.quanoria.uv.stream.IMediaStreamController.IListener}
     * interface such that every method has an empty implementation.
     *
     * This is convenience class that allows you to implement only the
     * methods you are interested in handling.
     */
    class ListenerAdapter implements IMediaStreamController.IListener {

        /**
         * MediaStreamController calls onStart once with a null stream before the first real
         * stream. Each new stream then gets its own onStart.
         */
        public void onStart(long timestamp, IMediaStream stream) {
        }

        public void onAudioData(long timestamp, MediaData data) {
        }

        public void onVideoData(long timestamp, MediaData data) {
        }

        public void onNotify(long timestamp, Object notification) {
        }

        /**
         * MediaStreamController keeps its pacing task running after a timeout or exception rather
         * than firing onStop. A listener that ignores these events gets no further signal for that
         * stream.
         */
        public void onTimeout(long timestamp, IMediaStream stream, long time) {
        }

        public void onException(long timestamp, IMediaStream stream, Exception error) {
        }

        /**
         * onStop can arrive with a null stream when the controller itself is released.
         */
        public void onStop(long timestamp, IMediaStream stream) {
        }

        /**
         * MediaStreamController fires this right after its final onStop, so it is the last event a
         * listener sees.
         */
        public void onRelease(long timestamp) {
        }
    }
}
