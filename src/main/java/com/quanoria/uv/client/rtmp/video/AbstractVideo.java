/*
 * Supplies default bodies for IVideo: the six status getters report zero, and the clear, reset,
 * media and notification callbacks do nothing. Subclasses such as FlvVideo and LogVideo therefore
 * override only the calls they handle.
 */
package com.quanoria.uv.client.rtmp.video;

import com.quanoria.uv.client.rtmp.IVideo;
import com.quanoria.uv.stream.MediaData;

public abstract class AbstractVideo implements IVideo {

    /**
     * Returning zero gives callers a defined value even when a subclass tracks no loading or
     * playback state.
     */
    @Override
    public long bytesLoaded() {
        return 0;
    }

    @Override
    public long bytesTotal() {
        return 0;
    }

    @Override
    public double bufferLength() {
        return 0;
    }

    @Override
    public double fps() {
        return 0;
    }

    @Override
    public double liveDelay() {
        return 0;
    }

    @Override
    public double time() {
        return 0;
    }

    // override when necessary

    @Override
    public void clear() {
    }

    @Override
    public void clearPlayBuffer() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void onAudioData(MediaData data) {
    }

    @Override
    public void onVideoData(MediaData data) {
    }

    @Override
    public void onFlvData(MediaData data) {
    }

    @Override
    public void onCuePoint(Object parameters) {
    }

    @Override
    public void onMetaData(Object parameters) {
    }

    @Override
    public void onSetDataFrame(String method, Object parameters) {
    }

}
