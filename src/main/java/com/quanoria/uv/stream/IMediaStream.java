package com.quanoria.uv.stream;

/**
 * Represents a stream of media data (audio, video, notification, et
 * ctera).
 *
 */
public interface IMediaStream {

    /**
     * Returns the source of the media stream.
     *
     * @return the source of the media stream
     */
    Object getSource();

    /**
     * Retrieves the specified data from the media stream.
     *
     * @return <code>true</code> if the data was retrieved successfully
     */
    boolean retrieve(IListener listener);

    /**
     * Releases all resources occupied by this object.
     */
    void release();

    /**
     * The media stream listener.
     *
     */
    interface IListener extends IMediaStreamAcceptor {
        /**
         * Invoked when audio sample was retrieved successfully.
         */
        void onAudioData(MediaData data);

        /**
         * Invoked when video frame was retrieved successfully.
         */
        void onVideoData(MediaData data);

        /**
         * Invoked when a new notification was received.
         */
        void onNotify(Object notify);

        /**
         * Invoked when the end of stream was reached.
         */
        void onEnd(long timestamp);

        /**
         * Invoked when retrieval of data from the stream failed and the
         * retrieve method did <b>not</b> throw exception.
         */
        void onException(long timestamp, Exception error);
        
        /**
         * Invoked when retrieval of data from the stream timed out for
         * the specified time.
         * 
         * @param timestamp
         *            current stream time
         * @param time
         *            stalled time in milliseconds
         */
        void onTimeout(long timestamp, long time);
    }

    /**
     * The adapter that implements the
     * {@link com.quanoria.uv.stream.IMediaStream.IListener} interface
     * such that every method has an empty implementation.
     *
     * This is convenience class that allows you to implement only the
     * methods you are interested in handling.
     */
    class ListenerAdapter implements IMediaStream.IListener {

        /**
         * Every callback does nothing, so a subclass overrides only what it needs. End, failure
         * and timeout events are ignored unless overridden.
         */
        public void onAudioData(MediaData data) {
        }

        public void onVideoData(MediaData data) {
        }

        public void onNotify(Object notify) {
        }

        public void onEnd(long timestamp) {
        }

        public void onException(long timestamp, Exception error) {
        }
        
        public void onTimeout(long timestamp, long time) {
        }

        /**
         * release is required through IListener's parent interface. The adapter holds nothing to
         * free.
         */
        public void release() {
        }
    }
}
