package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.stream.MediaData;

/**
 * Represents a video stream.
 *
 * @see INetStream
 */
public interface IVideo {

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
     * Returns the current frames per second (fps) being displayed.
     *
     * @return the current frames per second (fps) being displayed.
     */
    double fps();

    /**
     * Returns the live delay in seconds.
     *
     * @return the live delay in seconds.
     */
    double liveDelay();

    /**
     * Returns the position of the playhead, in seconds.
     *
     * @return the position of the playhead, in seconds.
     */
    double time();

    /**
     * Clears this video object.
     */
    void clear();

    /**
     * Empties the play buffer.
     */
    void clearPlayBuffer();

    /**
     * Resets this video object.
     */
    void reset();

    /**
     * Receives audio data.
     *
     * @param object audio data.
     */
    void onAudioData(MediaData object);

    /**
     * Receives video data.
     *
     * @param object video data.
     */
    void onVideoData(MediaData object);

    /**
     * Receives FLV data.
     *
     * @param object FLV data.
     */
    void onFlvData(MediaData object);

    /**
     * Receives cue point data.
     *
     * @param object data.
     */
    void onCuePoint(Object object);

    /**
     * Receives metadata.
     *
     * @param object data.
     */
    void onMetaData(Object object);

    /**
     * Receives a data frame.
     *
     * @param name      name of the handler.
     * @param parameter data.
     */
    void onSetDataFrame(final String name, final Object parameter);
}
