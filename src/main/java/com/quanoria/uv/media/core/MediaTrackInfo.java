/*
 * Describes one track of a media stream: its id, a type constant, a codec identifier from the
 * codec classes, the codec config bytes and a start position. Duration and frame count can also be
 * set later. Static helpers turn the type and codec ints into readable names for toString.
 * Equality compares every field except tag, while the hash uses only the id.
 */
package com.quanoria.uv.media.core;

import rtmp.MetaCodec;

import java.util.Arrays;

/**
 * A media track.
 */
public class MediaTrackInfo
{
    /**
     * This constant is null, so passing it is the same as passing null, and comparing a track
     * against it is a null check.
     */
    public static final MediaTrackInfo ALL_TRACKS = null;

    public static final int UNKNOWN = -1;

    /**
     * These are the values for the type field that getTrackTypeDescription names; any other int
     * prints as "unknown".
     */
    public static final int AUDIO   = 0;
    public static final int VIDEO   = 1;
    public static final int DATA    = 2;
    public static final int STREAM  = 3;

    /**
     * Default for both duration and frames when they are not given. Any negative duration also
     * hides both values from toString.
     */
    public static final long UNKNOWN_DURATION = -1L;

    /**
     * Track identifier.
     */
    public final int id;

    /**
     * Track type.
     */
    public final int type;

    /**
     * Track codec.
     */
    public final int codec;

    /**
     * Track codec config.
     */
    public final byte[] codecConfig;

    /**
     * Track start position.
     */
    public final long start;

    /**
     * Media duration.
     */
    public long duration;

    /**
     * Number of frames.
     */
    public long frames;

    /**
     * User data.
     */
    public Object tag = null;

    public static String getTrackTypeDescription(int type) {
        switch (type) {
        case VIDEO:
            return "video";
        case AUDIO:
            return "audio";
        case DATA:
            return "data";
        case STREAM:
            return "stream";
        default:
            return "unknown";
        }
    }

    public static String getCodecDescription(int codec) {
        // MetaCodec's name wins whenever it is non-null, so the switch below only names codecs
        // that MetaCodec does not know.
        String description = MetaCodec.codecName(codec);
        if (description != null) {
            return description;
        }

        switch (codec) {

            // Case labels need distinct compile-time values, so the DataCodec and StreamCodec
            // identifiers used here cannot share a value.
            case DataCodec.AMF : return "AMF";

            case StreamCodec.ASF : return "ASF";
            case StreamCodec.FLV : return "FLV";
            case StreamCodec.MPEG_TS : return "MPEGTS";
            case StreamCodec.WEBM : return "WEBM";

            default: return "Unknown";

        }

    }

    /**
     * Constructs a track.
     *
     * @param id
     *            track identifier
     * @param type
     *            track type constant
     * @param codec
     *            track codec
     * @param config
     *            track codec config
     */
    public MediaTrackInfo(final int id, final int type, final int codec, final byte[] config) {
        // Start defaults to 0, and duration and frames default to UNKNOWN_DURATION.
        this(id, type, codec, config, 0L);
    }

    /**
     * Constructs a track with given start position .
     *
     * @param id
     *            track identifier
     * @param type
     *            track type constant
     * @param codec
     *            track codec
     * @param config
     *            track codec config
     * @param start
     *            start position
     */
    public MediaTrackInfo(final int id, final int type, final int codec, final byte[] config, final long start) {
        this(id, type, codec, config, start, UNKNOWN_DURATION, UNKNOWN_DURATION);
    }

    /**
     * Constructs a track.
     * 
     * @param id
     *            track identifier
     * @param type
     *            track type constant
     * @param codec
     *            track codec
     * @param config
     *            track codec config
     * @param duration
     *            media duration
     * @param frames
     *            number of frames
     */
    public MediaTrackInfo(final int id, final int type, final int codec, final byte[] config, final long duration, final long frames) {
        // With six arguments the two longs are duration and frames, and start is 0. With five
        // arguments the single long is the start instead.
        this(id, type, codec, config, 0L, duration, frames);
    }

    /**
     * Constructs a track with given start position .
     * 
     * @param id
     *            track identifier
     * @param type
     *            track type constant
     * @param codec
     *            track codec
     * @param config
     *            track codec config
     * @param start
     *            start position
     * @param duration
     *            media duration
     * @param frames
     *            number of frames
     */
    public MediaTrackInfo(final int id, final int type, final int codec, final byte[] config, final long start, final long duration, final long frames) {
        this.id           = id;
        this.type         = type;
        this.codec        = codec;
        // The array is stored by reference, not copied, so later changes to it are seen by this
        // track and by equals.
        this.codecConfig  = config;
        this.start        = start;
        this.duration     = duration;
        this.frames       = frames;
    }

    /**
     * Clone Constructor
     * 
     * @param i
     *            instance to clone
     */
    public MediaTrackInfo(MediaTrackInfo i) {
        // The codecConfig array is shared with the source, and tag is left at null rather than
        // copied.
        id = i.id;
        type = i.type;
        codec = i.codec;
        codecConfig = i.codecConfig;
        start = i.start;
        duration = i.duration;
        frames = i.frames;
    }

    /**
     * Sets track duration and frames.
     *
     * @param duration
     *            track duration
     * @param frames
     *            number of frames
     */
    public void setDurationAndFrames(final long duration, final long frames) {
        this.duration = duration;
        this.frames = frames;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof MediaTrackInfo)) {
            return false;
        }
        final MediaTrackInfo t = (MediaTrackInfo) obj;
        if (this.id != t.id) {
            return false;
        }
        if (this.type != t.type) {
            return false;
        }
        if (this.codec != t.codec) {
            return false;
        }
        // Compares array contents, so tracks with equal config bytes in different arrays are
        // equal; two null configs are also equal.
        if (!Arrays.equals(this.codecConfig, t.codecConfig)) {
            return false;
        }
        if (this.start != t.start) {
            return false;
        }
        if (this.duration != t.duration) {
            return false;
        }
        if (this.frames != t.frames) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the final id. Changing duration or frames alters equals but never the hash,
        // and equal tracks always share a hash.
        return this.id;
    }

    @Override
    public String toString() {
        // Example: a video track with id 1 and duration -1 prints "MediaTrackInfo
        // [id=1,type=video,codec=...]" with no duration or frames.
        return "MediaTrackInfo [id=" + this.id + ",type=" + getTrackTypeDescription(this.type) + ",codec=" + getCodecDescription(this.codec) + (this.duration >= 0 ? (",duration=" + this.duration + ",frames=" + this.frames) : "") + "]";
    }

    /**
     * Time interval with a start and a duration.
     */
    public static final class TimeInterval {
        /**
         * Interval start.
         */
        public final long start;

        /**
         * Interval duration.
         */
        public final long duration;

        /**
         * A plain holder; nothing checks that duration is non-negative.
         */
        public TimeInterval(long start, long duration) {
            super();
            this.start = start;
            this.duration = duration;
        }
    }

}
