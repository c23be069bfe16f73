/*
 * Holds integer identifiers for video codecs and static helpers that read picture dimensions or
 * H.264 parameter sets through CodecInfo. It also walks H.264 access units in place, either to
 * test for an IDR unit or to switch each NAL unit between a 4-byte length prefix and a 00 00 00 01
 * start code. All members are static.
 */
package com.quanoria.uv.media.core;

import rtmp.CodecInfo;
import rtmp.HandshakeIO;

import com.quanoria.io.ByteArray;

public final class VideoCodec {
    public static final int UNKNOWN = -1;

    /* H261 */
    public static final int H261  = 18837173;

    /* H262 */
    public static final int MPEG2 = 18837174;
    /**
     * Same value as MPEG2.
     */
    public static final int H262  = 18837174;

    /* H263 */
    public static final int H263          = 18837175;
    public static final int H263_SORENSON = 21720759;

    /* H264 */
    public static final int H264 = 18837176;

    public static String getInfo(final int codec) {
        // Splits the int into its high and low 16 bits joined by "x", so a value of 0x028001E0
        // prints as "640x480".
        return "" + ((codec >> 16) & 0xffff) + "x" + (codec & 0xffff);
    }

    /* H263/Sorenson */
    public static int getH263SorensonInfo(final byte[] body) {
        // The byte array is wrapped in a new ByteArray before the shared reader is called.
        return CodecInfo.readDimensions(CodecInfo.SORENSON_H263, new ByteArray(body));
    }

    public static int getH263SorensonInfo(final ByteArray body) {
        return CodecInfo.readDimensions(CodecInfo.SORENSON_H263, body);
    }

    /* H264 */
    public static byte[] getH264CodecConfig(final ByteArray sps, final ByteArray pps) {
        return CodecInfo.buildAvcConfigRecord(sps, pps);
    }

    public static ByteArray getH264Sps(final byte[] bytes) {
        return CodecInfo.getAvcSps(bytes);
    }

    public static ByteArray getH264Sps(final ByteArray bytes) {
        return CodecInfo.getAvcSpsSlice(bytes);
    }

    public static ByteArray getH264Pps(final byte[] bytes) {
        return CodecInfo.getAvcPps(bytes);
    }

    public static ByteArray getH264Pps(final ByteArray bytes) {
        return CodecInfo.getAvcPpsSlice(bytes);
    }

    public static int getH264Info(final byte[] bytes) {
        return CodecInfo.readAvcSpsDimensions(bytes);
    }

    public static int getH264Info(final ByteArray bytes) {
        return CodecInfo.readAvcSpsDimensionsSlice(bytes);
    }

    public static boolean isH264KeyFrame(final ByteArray body) {
        final int h264PacketLength = body.length;
        int index = 0;
        // Walks length-prefixed units: a 4-byte size, then the unit, whose first byte's low five
        // bits give the NAL type; type 5 is an IDR slice. Example: with a length of 20 and a first
        // size of 6, the next unit starts at index 10.
        while (index < h264PacketLength) {
            final int localPos = body.offset + index;
            final int nalSize = HandshakeIO.readNalSize(body.array, localPos);
            if ((body.array[localPos + 4] & 0x1f) == 5) {
                return true;
            }
            // Moves past both the prefix and the unit. Index is relative to body.offset, and a
            // size that runs past the length ends the loop.
            index += 4 + nalSize;
        }
        return false;
    }

    public static ByteArray replaceH264NalSizeWith00000001(final ByteArray body) {
        final int h264PacketLength = body.length;
        int index = 0;
        // Overwrites each 4-byte length in place with 00 00 00 01 and returns the same ByteArray.
        // The length is read first because the write destroys it.
        while (index < h264PacketLength) {
            final int localPos = body.offset + index;
            final int nalSize = HandshakeIO.readNalSize(body.array, localPos);
            body.array[localPos + 0] = 0;
            body.array[localPos + 1] = 0;
            body.array[localPos + 2] = 0;
            body.array[localPos + 3] = 1;
            index += 4 + nalSize;
        }
        return body;
    }

    public static ByteArray replaceH26400000001WithNalSize(final ByteArray body) {
        // Input that does not begin with a start code is returned untouched.
        if (!CodecInfo.matchesAt(body.array, body.offset, CodecInfo.NAL_START_CODE)) {
            return body;
        }
        // Start codes are found at positions in the array, so the slice ends at offset + length.
        int pos = CodecInfo.indexOfStartCode(body.array, body.offset, body.length);
        // Each pass finds the next start code, then writes into the current one's 4 bytes the
        // distance to it minus those 4 bytes. Example: start codes at 0 and 10 in a 25-byte slice
        // with offset 0 give sizes 10-0-4 = 6 and 25-10-4 = 11.
        for (int len = -1; pos >= 0; pos = len) {
            len = CodecInfo.indexOfStartCode(body.array, pos + 1, body.offset + body.length - (pos + 1));
            final int end = len < 0 ? body.offset + body.length : len;
            HandshakeIO.writeNalSize(body.array, pos, end - pos - 4);
        }
        return body;
    }

    /* H265 */
    public static final int H265 = 18837177;

    public static int getH265Info(final byte[] bytes) {
        return 0;
    }

    public static int getH265Info(final ByteArray bytes) {
        return 0;
    }

    /* MJPEG */
    public static final int MJPEG = 19984816;

    /* MPEG-1 */
    public static final int MPEG1 = 19984821;

    /* MPEG-4 */
    public static final int MPEG4 = 19984824;

    /* MRLE */
    public static final int MRLE = 19993284;

    /* QRLE */
    public static final int QRLE = 21041860;

    /* ScreenVideo */
    public static final int SCREEN_VIDEO_1 = 21582005;

    /* ScreenVideo V2 */
    public static final int SCREEN_VIDEO_2 = 21582006;

    /* TSCC */
    public static final int TSCC = 21831810;

    /* VP6 */
    public static final int VP6 = 22347526;

    /* VP8 */
    public static final int VP8 = 22347528;

    public static int getVp8Info(final byte[] bytes) {
        // Uses the same dimension reader as Sorenson H.263, selected here by CodecInfo.VP8.
        return CodecInfo.readDimensions(CodecInfo.VP8, new ByteArray(bytes));
    }

    public static int getVp8Info(final ByteArray bytes) {
        return CodecInfo.readDimensions(CodecInfo.VP8, bytes);
    }

    /* VP9 */
    public static final int VP9 = 22347529;

    public static int getVp9Info(final byte[] bytes) {
        return 0;
    }

    public static int getVp9Info(final ByteArray bytes) {
        return 0;
    }

    /* YCBCR */
    public static final int YCBCR = 26843545;

    private VideoCodec() {
    }
}
