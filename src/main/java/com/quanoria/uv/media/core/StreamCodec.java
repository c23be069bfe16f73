/*
 * Holds integer identifiers for stream and container formats, numbered consecutively from AAC
 * upward. MediaTrackInfo gives readable names only to ASF, FLV, MPEG_TS and WEBM.
 */
package com.quanoria.uv.media.core;

public final class StreamCodec {
    /**
     * Uses the same -1 as the other codec classes' UNKNOWN.
     */
    public static final int UNKNOWN          = -1;
    public static final int AAC              = 50335745;
    public static final int AC3              = 50335746;
    public static final int ASF              = 50335747;
    public static final int FLV              = 50335748;
    public static final int H262             = 50335749;
    public static final int H263             = 50335750;
    public static final int H264             = 50335751;
    public static final int H265             = 50335752;
    public static final int INF              = 50335753;
    public static final int MP3              = 50335754;
    public static final int MPEG4            = 50335755;
    public static final int MPEG_TS          = 50335756;
    public static final int OGG              = 50335757;
    public static final int WEBM             = 50335758;

    private StreamCodec() {
    }
}
