/*
 * Groups three StreamInfo counters (audio, video, data) under a stream timestamp and updates one
 * counter per incoming MediaData. processMediaData turns each item's rtime or timestamp into a
 * running duration plus frame and size totals, and calculateBitrate compares two snapshots of a
 * counter. reset returns a deep snapshot and zeroes the live counters, so callers can diff
 * consecutive periods.
 */
package com.quanoria.uv.stream;

import java.io.Serializable;

/**
 * Holds information and statistics about a media stream.
 *
 */
public final class MediaStreamInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final long stimestamp;
    public final StreamInfo audio;
    public final StreamInfo video;
    public final StreamInfo data;

    /**
     * Performs bitrate calculations.
     * 
     * @param timeDelta
     *            the time delta
     * @param streamInfo
     *            current stats
     * @param tmpInfo
     *            previous stats
     * @return result
     */
    public static int calculateBitrate(long timeDelta, StreamInfo streamInfo, StreamInfo tmpInfo) {
        // Size gained per second: 200000 more over a timeDelta of 2000 ms gives 100000; a zero
        // delta gives 0 instead of dividing by zero.
        return timeDelta == 0 ? 0 : (int) ((streamInfo.size - tmpInfo.size) * 1000 / (timeDelta));
    }

    /**
     * Returns the rtime to use for this item and may overwrite mediaData.rtime. Zero-size items
     * only bump frames and return their rtime untouched, leaving duration and size alone.
     */
    public static int processMediaData(StreamInfo streamInfo, MediaData mediaData) {
        // just counts frames/packets if the audio/video frame has zero
        // size
        if (mediaData.size() == 0) {
            // increment packets counter
            streamInfo.frames++;

            return mediaData.rtime;
        }

        long rtime;
        // The first sized item starts the clock: its rtime is forced to 0 and the wall-clock start
        // is recorded.
        if (streamInfo.frames == 0) {
            rtime = 0;
            streamInfo.timestamp = System.currentTimeMillis();
            streamInfo.duration = 0;
            mediaData.rtime = 0;
        } else {
            if (mediaData.hasAbsoluteTimestamp()) {
                // With an absolute timestamp the gap is measured from the running duration:
                // duration 1000 and timestamp 1040 give 40, and duration becomes 1040.
                rtime = mediaData.timestamp - streamInfo.duration;
                streamInfo.duration = mediaData.timestamp;
            } else {
                // A negative rtime returns 0 but still shrinks the duration by that amount.
                if (mediaData.rtime < 0) {
                    rtime = 0;
                    streamInfo.duration += mediaData.rtime;
                } else {
                    // An rtime above 5000 is treated as an absolute time: duration 1000 and rtime
                    // 6000 return 5000 and set duration to 6000.
                    if (mediaData.rtime > 5000) {
                        // use absolute value
                        rtime = mediaData.rtime - streamInfo.duration;
                        streamInfo.duration = mediaData.rtime;
                    } else {
                        // use relative value
                        rtime = mediaData.rtime;
                        streamInfo.duration += mediaData.rtime;
                    }
                }
            }
        }

        // increment packets counter
        streamInfo.frames++;
        streamInfo.size += mediaData.size();

        return (int) rtime;
    }

    /**
     * In this variant the caller supplies the absolute duration; the first call records the
     * wall-clock start and keeps duration at 0.
     */
    public static void processMediaData(StreamInfo streamInfo, long duration, int size) {
        if (streamInfo.frames == 0) {
            streamInfo.timestamp = System.currentTimeMillis();
            streamInfo.duration = 0;
        } else {
            streamInfo.duration = duration;
        }

        streamInfo.frames++;
        streamInfo.size += size;
    }

    /**
     * Each counter is copied into a new StreamInfo, so later updates to previousInfo do not alter
     * this snapshot.
     */
    public MediaStreamInfo(long stimestamp, MediaStreamInfo previousInfo) {
        this.stimestamp = stimestamp;

        this.audio = new StreamInfo(previousInfo.audio);
        this.video = new StreamInfo(previousInfo.video);
        this.data = new StreamInfo(previousInfo.data);
    }

    public MediaStreamInfo(MediaStreamInfo previousInfo) {
        this(previousInfo.stimestamp, previousInfo);
    }

    public MediaStreamInfo(long stimestamp) {
        this.stimestamp = stimestamp;

        this.audio = new StreamInfo();
        this.video = new StreamInfo();
        this.data = new StreamInfo();
    }

    /**
     * Class constructor.
     */
    public MediaStreamInfo() {
        this(0);
    }

    /**
     * Returns a copy of the current stats, then clears duration, frames and size in place; the
     * per-type timestamps are kept.
     */
    public MediaStreamInfo reset() {
        final MediaStreamInfo oldStreamInfo = new MediaStreamInfo(this);

        this.audio.reset();
        this.video.reset();
        this.data.reset();

        return oldStreamInfo;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }

        if (that == this) {
            return true;
        }

        if (!(that instanceof MediaStreamInfo)) {
            return false;
        }

        MediaStreamInfo _that = (MediaStreamInfo) that;

        if (this.stimestamp != _that.stimestamp) {
            return false;
        }

        if (!this.audio.equals(_that.audio)) {
            return false;
        }

        if (!this.video.equals(_that.video)) {
            return false;
        }

        if (!this.data.equals(_that.data)) {
            return false;
        }

        return true;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses only stimestamp, which equal objects always share.
        return (int) this.stimestamp;
    }

    @Override
    public String toString() {
        return "MediaStreamInfo [" + this.stimestamp + ", " + this.audio + ", " + this.video + ", " + this.data + "]";
    }
}
