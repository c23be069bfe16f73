/*
 * Holds integer identifiers for audio codecs, plus static helpers that pass a byte array or
 * ByteArray slice to an AudioCodecInfo reader and return that reader's int result unchanged.
 * getInfo turns such an int into text. The class has no state and cannot be instantiated.
 */
package com.quanoria.uv.media.core;

import rtmp.AudioCodecInfo;

import com.quanoria.io.ByteArray;

public final class AudioCodec {
    public static final int UNKNOWN = -1;

    public static final int MP4A                       = 3210752;

    /**
     * AAC is an alias of MP4A, so the two cannot both be case labels in one switch; the same holds
     * for MPGA and MP3.
     */
    public static final int AAC                        = MP4A;

    public static final int MP3                        = 3207552;
    public static final int MPGA                       = MP3;

    public static final int AC3                        = 11712;

    public static final int PCMU                       = 3941140;
    public static final int PCMA                       = 3941121;

    public static final int SPEEX                      = 4780311;

    public static final int VORBIS                     = 4780312;
    public static final int OPUS                       = 3940899;

    public static String getInfo(final int codec) {
        // Prints the top 8 bits and the low 24 bits joined by "x". For 0x02000005 this gives
        // "2x5". UNKNOWN (-1) gives "255x16777215", because the arithmetic shift keeps the sign
        // bits before masking.
        return "" + ((codec >> 24) & 0xff) + "x" + (codec & 0xffffff);
    }

    /* AC3 */
    public static int getAc3Info(final byte[] bytes) {
        return AudioCodecInfo.readAc3Info(bytes);
    }

    public static int getAc3Info(final ByteArray buffer) {
        return AudioCodecInfo.readAc3Info(buffer);
    }

    /* G711a */
    public static int getG711aInfo(final byte[] bytes) {
        // The a-law and mu-law helpers both call the same readG711Info, so their results cannot
        // tell the two apart.
        return AudioCodecInfo.readG711Info(bytes);
    }

    public static int getG711aInfo(final ByteArray buffer) {
        return AudioCodecInfo.readG711Info(buffer);
    }

    /* G711mu */
    public static int getG711muInfo(final byte[] bytes) {
        return AudioCodecInfo.readG711Info(bytes);
    }

    public static int getG711muInfo(final ByteArray buffer) {
        return AudioCodecInfo.readG711Info(buffer);
    }

    /* G726 */
    public static final int G726 = 115808;

    public static int getG726Info(final byte[] bytes) {
        return AudioCodecInfo.readG711Info(bytes);
    }

    public static int getG726Info(final ByteArray buffer) {
        return AudioCodecInfo.readG711Info(buffer);
    }

    /* MP3 */
    public static int getMp3Info(final byte[] bytes) {
        return AudioCodecInfo.readMp3Info(bytes);
    }

    public static int getMp3Info(final ByteArray buffer) {
        return AudioCodecInfo.readMp3Info(buffer);
    }

    /* Mp4a */
    public static int getMp4aInfo(final byte[] bytes) {
        // The overloads without a readSbr argument pass true.
        return AudioCodecInfo.readMp4aInfo(bytes, true);
    }

    public static int getMp4aInfo(final byte[] bytes, final boolean readSbr) {
        return AudioCodecInfo.readMp4aInfo(bytes, readSbr);
    }

    public static int getMp4aInfo(final ByteArray buffer) {
        return AudioCodecInfo.readMp4aInfo(buffer, true);
    }

    public static int getMp4aInfo(final ByteArray buffer, final boolean readSbr) {
        return AudioCodecInfo.readMp4aInfo(buffer, readSbr);
    }

    /* Vorbis */
    public static int getVorbisInfo(final byte[] bytes) {
        return AudioCodecInfo.readVorbisInfo(bytes);
    }

    public static int getVorbisInfo(final ByteArray buffer) {
        return AudioCodecInfo.readVorbisInfo(buffer);
    }

    /* NellyMoser */
    public static final int NELLYMOSER_ASAO = 3424978;

    /**
     * The constructor is private, so the class is used only through its static members.
     */
    private AudioCodec() {
    }
}
