/*
 * Reads the FLV tag header byte of a payload to find its codec and frame kind. It also adds static
 * helpers to the shared media data helpers. Every method reads from the payload's offset, so the
 * range must hold at least one byte.
 */
package com.quanoria.uv.client.rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;

import rtmp.VideoTagHeader;

/**
 * The media data helpers, plus the codec of an FLV audio or video payload and what kind of frame
 * it holds.
 */
public final class MediaDataFactory extends com.quanoria.uv.stream.MediaDataFactory {

    public static int getAudioCodec(final ByteArray payload) {
        // The codec is taken from the upper four bits of the first byte. For example, 0xAF gives
        // FLV sound format 10, which is then mapped to the library's codec constant.
        return Flv.getAudioCodecByFlvTagCodec((payload.array[payload.offset] >> 4) & 0x0F);
    }

    public static int getVideoCodec(final ByteArray payload) {
        return Flv.getVideoCodecByFlvTagCodec(VideoTagHeader.codecId(payload.array[payload.offset]));
    }

    public static String getCodecDescription(final int codec) {
        return MediaTrackInfo.getCodecDescription(codec);
    }

    /**
     * An AAC or H.264 sequence header: packet type 0 after the FLV header byte.
     */
    public static boolean isConfigurationPayload(final int codec, final ByteArray payload) {
        // The length check guarantees a second byte before it is read. For any codec other than
        // AAC or H.264, the result is always false.
        return (codec == AudioCodec.AAC || codec == VideoCodec.H264) && payload.length > 1 && payload.array[payload.offset + 1] == 0;
    }

    public static boolean isKeyFramePayload(final int codec, final ByteArray payload) {
        // This checks only the frame type of the first byte. A frame type of 1 marks a key frame.
        return VideoTagHeader.frameType(payload.array[payload.offset]) == 1;
    }

    private MediaDataFactory() {
    }
}
