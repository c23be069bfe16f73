/*
 * Reads the channel count and sample rate from the header bytes of several audio codecs and packs
 * them as channels << 24 | rate, so the rate has 24 bits and the channel count the top 8. AAC
 * parsing goes through a BitStreamReader with the object-type and rate helpers below; MP3 and
 * Vorbis read fixed byte offsets. The byte[] overloads wrap their argument in a ByteArray and
 * delegate.
 */
package rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioCodec;

/**
 * Audio codec names, and the channels and sample rate read from a codec's header, returned as
 * channels << 24 | rate (see AudioCodec.getInfo).
 */
public final class AudioCodecInfo {

    /**
     * Indexed by the 4-bit sampling frequency index; index 15 means an explicit 24-bit rate,
     * handled in readRate. Indexes 13 and 14 fall outside the table and throw.
     */
    private static final int[] AAC_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
    /**
     * MPEG-1 rates; readMp3Info halves them for MPEG-2 and quarters them for MPEG-2.5.
     */
    private static final int[] MP3_RATES = { 44100, 48000, 32000 };
    private static final int[] AC3_RATES = { 48000, 44100, 32000 };
    /**
     * Channels for each 3-bit channel mode, not counting the LFE channel.
     */
    private static final int[] AC3_CHANNELS = { 2, 1, 2, 3, 3, 4, 4, 5 };

    /**
     * Returns null for any codec not listed.
     */
    public static String codecName(final int codec) {
        switch (codec) {
        case AudioCodec.AAC:
            return "AAC";
        case AudioCodec.MP3:
            return "MP3";
        case AudioCodec.AC3:
            return "AC3";
        case AudioCodec.PCMA:
            return "G.711 A-law";
        case AudioCodec.PCMU:
            return "G.711 mu-law";
        case AudioCodec.G726:
            return "G.726";
        case AudioCodec.SPEEX:
            return "Speex";
        case AudioCodec.VORBIS:
            return "Vorbis";
        case AudioCodec.OPUS:
            return "Opus";
        case AudioCodec.NELLYMOSER_ASAO:
            return "Nellymoser";
        default:
            return null;
        }
    }

    /**
     * An AudioSpecificConfig; with readSbr, an SBR or PS extension gives its own rate (and PS two
     * channels).
     */
    public static int readMp4aInfo(final ByteArray config, final boolean readSbr) {
        final BitStreamReader bits = new BitStreamReader(config);
        final int type = readAudioObjectType(bits);
        int rate = readRate(bits);
        int channels = bits.readBits(4);
        // Example: config 0x12 0x10 reads type 2, rate index 4 (44100) and 2 channels, so the
        // result is (2 << 24) | 44100. For types 5 and 29 a second rate follows the channel field.
        if (readSbr && (type == 5 || type == 29)) {
            rate = readRate(bits);
            channels = type == 29 ? 2 : channels;
        }
        return (channels << 24) | rate;
    }

    public static int readMp4aInfo(final byte[] config, final boolean readSbr) {
        return readMp4aInfo(new ByteArray(config), readSbr);
    }

    /**
     * An MPEG audio frame header.
     */
    public static int readMp3Info(final ByteArray frame) {
        final int b1 = frame.array[frame.offset + 1] & 0xFF;
        final int b2 = frame.array[frame.offset + 2] & 0xFF;
        final int b3 = frame.array[frame.offset + 3] & 0xFF;
        final int version = (b1 >> 3) & 0x03; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
        // Example: rate index 0 with version 2 gives 44100 >> 1 = 22050. Version 1 also takes the
        // shift of 2.
        final int rate = MP3_RATES[(b2 >> 2) & 0x03] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        // Channel mode 3 is mono; every other mode counts as two channels.
        return ((((b3 >> 6) & 0x03) == 3 ? 1 : 2) << 24) | rate;
    }

    public static int readMp3Info(final byte[] frame) {
        return readMp3Info(new ByteArray(frame));
    }

    /**
     * An AC-3 sync frame: the rate code, then the channel mode and the LFE flag of the bit
     * stream information.
     */
    public static int readAc3Info(final ByteArray frame) {
        // The first 4 bytes, the sync word and CRC, are skipped, so the 2-bit rate code comes
        // first. Code 3 lies outside AC3_RATES and throws.
        final BitStreamReader bits = new BitStreamReader(frame.array, frame.offset + 4, frame.length - 4);
        final int rate = AC3_RATES[bits.readBits(2)];
        bits.skipBits(6 + 5 + 3); // frame size code, bit stream id and mode
        final int mode = bits.readBits(3);
        if ((mode & 1) != 0 && mode != 1) {
            bits.skipBits(2); // centre mix level
        }
        if ((mode & 4) != 0) {
            bits.skipBits(2); // surround mix level
        }
        if (mode == 2) {
            bits.skipBits(2); // Dolby surround mode
        }
        // The last bit read is the LFE flag, adding one channel: mode 7 with LFE gives 6.
        return ((AC3_CHANNELS[mode] + bits.readBit()) << 24) | rate;
    }

    public static int readAc3Info(final byte[] frame) {
        return readAc3Info(new ByteArray(frame));
    }

    /**
     * G.711 (and G.726) carry no header: one channel at 8000 Hz.
     */
    public static int readG711Info(final ByteArray frame) {
        // The frame is not read; the result is always the same constant.
        return (1 << 24) | 8000;
    }

    public static int readG711Info(final byte[] frame) {
        return readG711Info(new ByteArray(frame));
    }

    /**
     * A Vorbis identification header: type 1, "vorbis", the version, then channels and rate.
     */
    public static int readVorbisInfo(final ByteArray header) {
        // Byte 11 comes after the 1-byte type, the 6 bytes of "vorbis" and the 4-byte version; the
        // rate is the 32-bit little-endian value that follows.
        return ((header.array[header.offset + 11] & 0xFF) << 24) | HandshakeIO.readInt32LE(header.array, header.offset + 12);
    }

    public static int readVorbisInfo(final byte[] header) {
        return readVorbisInfo(new ByteArray(header));
    }

    private static int readAudioObjectType(final BitStreamReader bits) {
        final int type = bits.readBits(5);
        // Type 31 is an escape: the real type is 32 plus the next 6 bits.
        return type == 31 ? 32 + bits.readBits(6) : type;
    }

    private static int readRate(final BitStreamReader bits) {
        final int index = bits.readBits(4);
        return index == 15 ? bits.readBits(24) : AAC_RATES[index];
    }

    private AudioCodecInfo() {
    }
}
