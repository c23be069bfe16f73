/*
 * Holds mutable counters for one media type: start time, accumulated duration, item count and
 * total size, updated in place by MediaStreamInfo.processMediaData.
 */
package com.quanoria.uv.stream;

import java.io.Serializable;

/**
 * Holds information and statistics about a media stream type.
 *
 */
public final class StreamInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public long timestamp; // timestamp
    public long duration; // total stream duration
    public long frames;
    public long size;

    public StreamInfo(long timestamp, long duration, long frames, long size) {
        this.timestamp = timestamp;
        this.duration = duration;
        this.frames = frames;
        this.size = size;
    }

    /**
     * Takes a new timestamp but copies duration, frames and size from previousInfo.
     */
    public StreamInfo(long streamTimeStamp, StreamInfo previousInfo) {
        this.timestamp = streamTimeStamp;
        this.duration = previousInfo.duration;
        this.frames = previousInfo.frames;
        this.size = previousInfo.size;
    }

    public StreamInfo(StreamInfo previousInfo) {
        this(previousInfo.timestamp, previousInfo);
    }

    public StreamInfo() {
    }

    public int getAvgRtime() {
        // Gives the average gap between items as duration over frames - 1 intervals: duration 1000
        // across 41 frames gives 25. Fewer than two frames gives 0.
        return frames < 2 ? 0 : (int) Math.floor((double) duration / (frames - 1));
    }

    /**
     * Returns the pre-reset copy; timestamp is left as it was.
     */
    public StreamInfo reset() {
        StreamInfo previous = new StreamInfo(this);

        duration = 0;
        frames = 0;
        size = 0;

        return previous;
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }

        if (that == this) {
            return true;
        }

        if (!(that instanceof StreamInfo)) {
            return false;
        }

        StreamInfo _that = (StreamInfo) that;

        if (this.timestamp != _that.timestamp) {
            return false;
        }

        if (this.duration != _that.duration) {
            return false;
        }

        if (this.frames != _that.frames) {
            return false;
        }

        if (this.size != _that.size) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes on timestamp only, which equal objects always share.
        return (int) this.timestamp;
    }

    @Override
    public String toString() {
        return "StreamInfo [" + this.timestamp + ", " + this.duration + ", " + this.frames + ", " + this.size + "]";
    }
}
