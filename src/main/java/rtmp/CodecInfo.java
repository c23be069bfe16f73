/*
 * Collects static helpers for video codecs: integer codec identifiers and display names, packing
 * width and height into one int, reading frame sizes from codec headers, and building or slicing
 * an H.264 decoder configuration record. Size readers return the packed form, with width in the
 * high 16 bits and height in the low 16, which unpackWidth and unpackHeight split again. The H.264
 * path walks a sequence parameter set field by field with BitStreamReader and the private
 * exponential-Golomb decoder, up to the picture size. Other multi-byte fields go through the
 * HandshakeIO readers and writers.
 */
package rtmp;

import com.quanoria.io.ByteArray;

public final class CodecInfo
{
    public static final int UNKNOWN_CODEC = -1;

    public static final int FLAG_VALUE_1 = 0x01;
    public static final int FLAG_VALUE_2 = 0x02;
    public static final int FLAG_VALUE_4 = 0x04;
    public static final int FLAG_VALUE_16 = 0x10;

    public static final int H261 = 18837173;
    public static final int MPEG2_PART2 = 18837174;
    public static final int H263 = 18837175;
    public static final int SORENSON_H263 = 21720759;
    public static final int H264 = 18837176;
    public static final int H265 = 18837177;
    public static final int MJPEG = 19984816;
    public static final int MPEG1 = 19984821;
    public static final int MPEG4_PART2 = 19984824;
    public static final int MICROSOFT_RLE = 19993284;
    public static final int QUICKTIME_RLE = 21041860;
    public static final int FLASH_SCREEN_VIDEO_1 = 21582005;
    public static final int FLASH_SCREEN_VIDEO_2 = 21582006;
    public static final int THEORA = 21786894;
    public static final int TECHSMITH_SCREEN_CAPTURE = 21831810;
    public static final int VP6 = 22347526;
    public static final int VP8 = 22347528;
    public static final int VP9 = 22347529;
    public static final int YCBCR = 26843545;

    /**
     * The four-byte form of the start code. indexOfStartCode instead looks for any run of three or
     * more zeros followed by 0x01.
     */
    public static final byte[] NAL_START_CODE = new byte[] { 0x00, 0x00, 0x00, 0x01 };

    /**
     * Six ASCII bytes, for comparison with matchesAt.
     */
    public static final byte[] THEORA_MAGIC = new byte[] { 't', 'h', 'e', 'o', 'r', 'a' };

    /**
     * Compares only the top byte of v with 1. The low 24 bits play no part.
     */
    public static boolean isKeyFrame(final int v)
    {
        return ((v >> 24) & 0xFF) == 1;
    }

    /**
     * Returns null for any identifier without a case, including VP6, YCBCR and UNKNOWN_CODEC.
     * MetaCodec.codecName uses that null to fall back to audio names.
     */
    public static String codecName(final int codec)
    {
        switch (codec)
        {
            case H261:
            {
                return "H.261";
            }

            case MPEG2_PART2:
            {
                return "MPEG2 Part 2 (H.262)";
            }

            case H263:
            {
                return "H.263";
            }

            case H264:
            {
            	return "H.264";
            }
            
            case H265:
            {
            	return "H.265";
            }

            case MJPEG:
            {
                return "MJPEG";
            }

            case MPEG1:
            {
                return "MPEG1";
            }

            case MPEG4_PART2:
            {
                return "MPEG4 Part 2";
            }

            case MICROSOFT_RLE:
            {
                return "Microsoft RLE";
            }

            case QUICKTIME_RLE:
            {
                return "QuickTime RLE";
            }

            case FLASH_SCREEN_VIDEO_1:
            {
                return "Flash Screen Video 1";
            }

            case FLASH_SCREEN_VIDEO_2:
            {
                return "Flash Screen Video 2";
            }

            case SORENSON_H263:
            {
                return "H.263 Sorenson";
            }
            
            case THEORA:
            {
            	return "Theora";
            }

            case TECHSMITH_SCREEN_CAPTURE:
            {
            	return "Techsmith Screen Capture Codec";
            }
            
            case VP8:
            {
            	return "VP8";
            }
            
            case VP9:
            {
            	return "VP9";
            }
            
            default:
            {
                return null;
            }
        }
    }

    /**
     * Each dimension keeps only its low 16 bits. Example: 1280 by 720 packs to (1280 << 16) + 720
     * = 0x050002D0.
     */
    public static int packDimensions(final int width, final int height)
    {
        return ((width & 0xFFFF) << 16) + (height & 0xFFFF);
    }

    public static int unpackWidth(final int wh)
    {
        // The mask after the shift removes sign extension, so widths of 32768 and above come back
        // unchanged.
        return (wh >> 16) & 0xFFFF;
    }

    public static int unpackHeight(final int wh)
    {
        // Shifting by 0 leaves the value as it is, and the mask keeps the low 16 bits as the
        // height.
        return (wh >> 0) & 0xFFFF;
    }

    /**
     * Returns -1 for codecs without a reader. Unpacked, -1 reads as 65535 by 65535, so it must be
     * checked before unpacking.
     */
    public static int readDimensions(final int codec, final ByteArray array)
    {
        switch (codec)
        {
            case H264:
            {
                return readAvcSpsDimensionsSlice(array);
            }

            case SORENSON_H263:
            {
                return readSorensonDimensions(array);
            }
            
            case VP8:
            {
            	return readVp9Size(array);
            }

            default:
            {
                return -1;
            }
        }
    }

    public static int readAvcDimensions(final byte[] data)
    {
        return readSorensonDimensions(new ByteArray(data));
    }

    public static int readSorensonDimensions(final ByteArray array)
    {
        // Skips 30 leading bits in groups of 17, 5 and 8. A 3-bit size type then selects how width
        // and height are given.
        final BitStreamReader br = new BitStreamReader(array.array, array.offset, array.length);
        br.readBits(17);
        br.readBits(5);
        br.readBits(8);
        final int type = br.readBits(3);
        int width = 0;
        int height = 0;

        // Types 0 and 1 carry explicit sizes and types 2 to 6 map to fixed sizes. Type 7 has no
        // case, leaves both values at 0 and packs to 0.
        switch (type)
        {
            case 0: // Custom size (8b w, 8b h)
            {
                // After 33 bits the reader sits 1 bit into a byte, so readByte joins bits from two
                // neighbouring bytes for each size byte.
                width = br.readByte();
                height = br.readByte();
                break;
            }

            case 1: // Custom size (16b w, 16b h)
            {
                final int w1 = br.readByte();
                final int w2 = br.readByte();
                final int h1 = br.readByte();
                final int h2 = br.readByte();
                // Example: size bytes 0x01 0x40 0x00 0xF0 give 320 by 240.
                width = ((w1 << 8) + w2);
                height = ((h1 << 8) + h2);
                break;
            }

            case 2:
            {
                width = 352;
                height = 288;
                break;
            }

            case 3:
            {
                width = 176;
                height = 144;
                break;
            }

            case 4:
            {
                width = 128;
                height = 96;
                break;
            }

            case 5:
            {
                width = 320;
                height = 240;
                break;
            }

            case 6:
            {
                width = 160;
                height = 120;
                break;
            }
        }

        return packDimensions(width, height);
    }

    public static byte[] buildAvcConfig(final byte[] sps, final byte[] pps)
    {
        return buildAvcConfigRecord(new ByteArray(sps), new ByteArray(pps));
    }

    /**
     * Lays out 8 header bytes, then the SPS after its 16-bit length, a one-byte PPS count, and the
     * PPS after its 16-bit length. SPS bytes 1 to 3 supply profile, compatibility and level, so
     * sps needs at least 4 bytes. Example: a 20-byte SPS and a 4-byte PPS give a 35-byte record,
     * with the count at index 28, the PPS length at 29 and 30, and the PPS from 31.
     */
    public static byte[] buildAvcConfigRecord(final ByteArray sps, final ByteArray pps)
    {
        // Write AVC config record
        final byte[] cfgRecord = new byte[8 + sps.length + 1 + 2 + pps.length];
        cfgRecord[0] = 0x01; // configuration version
        cfgRecord[1] = sps.array[sps.offset + 1]; // profile
        cfgRecord[2] = sps.array[sps.offset + 2]; // compatibility
        cfgRecord[3] = sps.array[sps.offset + 3]; // level
        cfgRecord[4] = (byte)(0x03 | 0xFC); // 6-bit reserved set to 0b111111 and 2-bit frame length size 0b11
        cfgRecord[5] = (byte)(0x01 | 0xE0); // 3-bit reserved set to 0b111 and 5-bit SPS count (and only 1 SPS)
        // Lengths are written high byte first, and only their low 16 bits fit.
        cfgRecord[6] = (byte)(sps.length >> 8);
        cfgRecord[7] = (byte)(sps.length & 0x00FF);
        System.arraycopy(sps.array, sps.offset, cfgRecord, 8, sps.length);
        cfgRecord[8 + sps.length] = 0x01; // one PPS
        cfgRecord[8 + sps.length + 1] = (byte)(pps.length >> 8);
        cfgRecord[8 + sps.length + 2] = (byte)(pps.length & 0x00FF);
        System.arraycopy(pps.array, pps.offset, cfgRecord, 8 + sps.length + 1 + 2, pps.length);

        return cfgRecord;
    }

    public static ByteArray getAvcSps(final byte[] decCfgRecord)
    {
        return getAvcSpsSlice(new ByteArray(decCfgRecord));
    }

    /**
     * The SPS starts at record offset 8, and its length is the 16-bit field at offsets 6 and 7,
     * matching what buildAvcConfigRecord writes.
     */
    public static ByteArray getAvcSpsSlice(final ByteArray decCfgRecord)
    {
        return new ByteArray(decCfgRecord.array, decCfgRecord.offset + 8, HandshakeIO.readUInt16(
            decCfgRecord.array, decCfgRecord.offset + 6));
    }

    public static ByteArray getAvcPps(final byte[] decCfgRecord)
    {
        return getAvcPpsSlice(new ByteArray(decCfgRecord));
    }

    public static ByteArray getAvcPpsSlice(final ByteArray decCfgRecord)
    {
        // The PPS length field sits after 8 header bytes, the SPS and the one-byte PPS count. Only
        // the first PPS is read.
        final int idx = decCfgRecord.offset + 9 + HandshakeIO.readUInt16(decCfgRecord.array,
            decCfgRecord.offset + 6);

        return new ByteArray(decCfgRecord.array, idx + 2, HandshakeIO.readUInt16(decCfgRecord.array, idx));
    }

    public static int readAvcSpsDimensions(final byte[] spsArray)
    {
        return readAvcSpsDimensionsSlice(new ByteArray(spsArray));
    }

    public static int readAvcSpsDimensionsSlice(final ByteArray spsArray)
    {
        // Skip the 8-byte decoder configuration record header and the SPS NAL unit header byte
        final BitStreamReader bsr = new BitStreamReader(spsArray.array, spsArray.offset + 9,
            spsArray.length - 9);

        final int profile = bsr.readByte(); // profile_idc
        bsr.readByte(); // get profile_compatibility value
        bsr.readByte(); // read level_idc value
        readExpGolomb(bsr); // seq_parameter_set_id

        // Only these profile_idc values carry chroma format, bit depths and scaling matrices.
        // Every other profile goes straight to the frame-number field.
        switch (profile)
        {
            case 100: // High profile
            case 110: // High10 profile
            case 122: // High422 profile
            case 244: // High444 Predictive profile
            case 44:
            case 83:
            case 86: // Scalable High profile
            {
                // A chroma_format_idc of 3 adds the separate colour plane flag and raises the
                // number of scaling lists from 8 to 12.
                final int chroma = readExpGolomb(bsr);

                if (chroma == 3)
                {
                    bsr.readBit(); // read separate colour plane flag
                }

                readExpGolomb(bsr); // a call on bitDepthLumaMinus8
                readExpGolomb(bsr); // a call on bitDepthChromaMinus8
                bsr.readBit(); // read qPrimeYZeroTransformBypassFlag

                if (bsr.readBit() == 1) // seqScalingMatrixPresentFlag
                {
                    // Up to 8 or 12 lists. The first 6 hold 16 entries and the rest hold 64.
                    for (int i = 0; i < (chroma != 3 ? 8 : 12); ++i)
                    {
                        if (bsr.readBit() == 1) // seqScalingListPresentFlag[i]
                        {
                            // Signed delta scales follow until the next scale is 0 or the list
                            // of 16 or 64 entries is full
                            for (int j = 0, next = 8; j < (i < 6 ? 16 : 64) && next != 0; ++j)
                            {
                                final int code = readExpGolomb(bsr);
                                // Turns the unsigned code into a signed delta (codes 1, 2, 3 and 4
                                // give +1, -1, +2 and -2) and wraps the running scale modulo 256.
                                // A result of 0 ends the list early. Example: next 8 with code 16
                                // gives a delta of -8, so next becomes 0.
                                next = (next + ((code & 1) == 1 ? (code + 1) / 2 : -(code / 2)) + 256) % 256;
                            }
                        }
                    }
                }
                break;
            }
        }

        readExpGolomb(bsr); // a call on log2MaxFrameNumMinus4
        final int picOrderType = readExpGolomb(bsr);

        // Type 0 adds one field and type 1 a variable list. Any other value adds nothing.
        switch (picOrderType)
        {
            case 0:
            {
                readExpGolomb(bsr); // log2MaxPicOrderCntLsbMinus4
                break;
            }

            case 1:
            {
                bsr.readBit(); // deltaPicOrderAlwaysZeroBit
                readExpGolomb(bsr); // offsetForNonRefPic
                readExpGolomb(bsr); // offsetForTopToBottomField
                final int length = readExpGolomb(bsr); // numRefFramesInPicOrderCntCycle

                // The loop also stops when bitsAvailable reaches 0, which bounds it when the count
                // read from the data is large.
                for (int i = 0; i < length && bsr.bitsAvailable() > 0; ++i)
                {
                    readExpGolomb(bsr); // offsetForRefFrame[i]
                }

                break;
            }
        }

        readExpGolomb(bsr); // numRefFrames
        bsr.readBit(); // gapsInFrameNumValueAllowedFlag
        final int picWidthMbsMinus1 = readExpGolomb(bsr);
        final int picHeightMapUnitsMinus1 = readExpGolomb(bsr);
        final int frameMbsOnlyFlag = bsr.readBit();
        // Width is the macroblock count times 16. Height is doubled when frame_mbs_only_flag is 0.
        // Example: width code 79 and height code 44 with the flag set give 1280 by 720.
        final int wh = packDimensions((picWidthMbsMinus1 + 1) * 16, ((2 - frameMbsOnlyFlag) *
            (picHeightMapUnitsMinus1 + 1) * 16));

        return wh;
    }

    /**
     * Counts zero bits up to the first 1, then reads that many more bits, so the value is 2^count
     * - 1 plus those bits. Example: 00101 has two zeros and then bits 01, giving 3 + 1 = 4. A
     * count of 0 returns 0 without a readBits call.
     */
    private static int readExpGolomb(final BitReader bitReader)
    {
        int count = 0;

        while (bitReader.readBit() == 0)
        {
            ++count;
        }

        return count == 0 ? 0 : (1 << count) - 1 + bitReader.readBits(count);
    }

    public static int readVp8Dimensions(final ByteArray data)
    {
        final BitStreamReader br = new BitStreamReader(data);
        return readExpGolomb(br);
    }

    public static int readVp8DimensionsBytes(final byte[] data)
    {
        return readVp9Dimensions(new ByteArray(data));
    }

    public static int readVp9Dimensions(final ByteArray hdr)
    {
        // Keeps the low 12 bits of the 16-bit fields at offsets 0 and 2.
        final int width = HandshakeIO.readUInt16(hdr.array, hdr.offset) & 0xFFF;
        final int height = HandshakeIO.readUInt16(hdr.array, hdr.offset + 2) & 0xFFF;

        return packDimensions(width, height);
    }

    public static int readVp9DimensionsBytes(final byte[] data)
    {
        return readVp9Size(new ByteArray(data));
    }

    public static int readVp9Size(final ByteArray hdr)
    {
        // Uses the LE readers at offsets 6 and 8, and the 0x3FFF mask keeps 14 bits. Example: a
        // raw field of 0x4780 keeps 0x0780, which is 1920.
        final int width = HandshakeIO.readUInt16LE(hdr.array, hdr.offset + 6) & 0x3FFF;
        final int height = HandshakeIO.readUInt16LE(hdr.array, hdr.offset + 8) & 0x3FFF;

        return packDimensions(width, height);
    }

    public static int readVp9SizeBytes(final byte[] data)
    {
        return readH263Dimensions(new ByteArray(data));
    }

    public static int readH263Dimensions(final ByteArray data)
    {
        // Reads 16-bit fields at offsets 1 and 3 and keeps their low 12 bits, so the largest size
        // is 4095.
        final int width = HandshakeIO.readUInt16(data.array, data.offset + 1) & 0xFFF;
        final int height = HandshakeIO.readUInt16(data.array, data.offset + 3) & 0xFFF;

        return packDimensions(width, height);
    }

    /**
     * Reads at fixed offsets from offs: 24-bit width at 7, height at 14 and bit rate at 17, single
     * bytes for profile and level at 20 and 21, 32-bit time-scale parts at 22 and 26, and 24-bit
     * frame count and duration at 30 and 33. The data must reach 36 bytes past offs.
     */
    public static VideoHeader readVideoHeader(final byte[] data, final int offs)
    {
        final int width = HandshakeIO.readUInt24(data, offs + 7);
        final int height = HandshakeIO.readUInt24(data, offs + 14);
        final int bitRate = HandshakeIO.readUInt24(data, offs + 17);
        final int profile = data[offs + 20] & 0xFF;
        final int level = data[offs + 21] & 0xFF;
        final int timeScaleNum = HandshakeIO.readInt32(data, offs + 22);
        final int timeScaleDen = HandshakeIO.readInt32(data, offs + 26);
        final int nFrames = HandshakeIO.readUInt24(data, offs + 30);
        final int duration = HandshakeIO.readUInt24(data, offs + 33);

        return new VideoHeader(width, height, bitRate, profile, level, timeScaleNum, timeScaleDen, nFrames, duration);
    }

    /**
     * Writes fields back to back from offset, moving offs by each writer's return value, and
     * returns the total. If each writer returns its field width, that total is 35 bytes, and the
     * array needs that much room from offset.
     */
    public static int writeHeader(final byte[] array, final int offset,
        final VideoHeader header)
    {
        int offs = offset;

        offs += HandshakeIO.writeUInt24(array, offs, header.width);
        offs += HandshakeIO.writeUInt16(array, offs, header.height >> 4);
        offs += HandshakeIO.writeUInt16(array, offs, header.bitRate >> 4);
        offs += HandshakeIO.writeUInt24(array, offs, header.height);
        offs += HandshakeIO.writeUInt24(array, offs, header.bitRate);
        array[offs++] = (byte)header.profile;
        array[offs++] = (byte)header.level;
        offs += HandshakeIO.writeInt32(array, offs, header.timeScaleNum);
        offs += HandshakeIO.writeInt32(array, offs, header.timeScaleDen);
        offs += HandshakeIO.writeUInt24(array, offs, header.frameCount);
        offs += HandshakeIO.writeUInt24(array, offs, header.duration);
        array[offs++] = 0;
        offs += HandshakeIO.writeUInt24(array, offs, 0);
        offs += HandshakeIO.writeUInt16(array, offs, 0);

        return offs - offset;
    }

    /**
     * Returns the index at which a NAL start code (three or more 0x00 bytes followed by 0x01)
     * begins, or -1 if none is found.
     */
    public static int indexOfStartCode(final byte[] data, final int start, final int len)
    {
        // Counts consecutive zero bytes. A 0x01 after three or more zeros returns the index three
        // bytes back, so with a longer run of zeros the result points at the last three. Example:
        // 00 00 00 00 01 starting at 0 returns 1. A 00 00 01 sequence on its own is never matched.
        int zeroCount = 0;

        for (int i = 0; i < len; ++i)
        {
            switch (data[start + i])
            {
                case 0x00:
                {
                    ++zeroCount;
                    break;
                }

                case 0x01:
                {
                    if (zeroCount >= 3)
                    {
                        return start + i - 3;
                    }

                    // Fall-through

                }

                // Any other byte, or a 0x01 after too few zeros, resets the count.
                default:
                {
                    zeroCount = 0;
                    break;
                }
            }
        }

        return -1;
    }

    /**
     * Checks whether the bytes of {@code magic} appear in {@code data} starting at {@code start}.
     * 
     * @param data
     *            - pointer to data array
     * @param start
     *            - address in data array to start checking from
     * @param magic
     *            - byte sequence to compare with
     * @return {@code true} if all bytes match
     */
    public static boolean matchesAt(final byte[] data, final int start, final byte[] magic)
    {
        // The caller must make sure start + magic.length fits within data. The scan returns at the
        // first byte that differs.
        for (int i = 0; i < magic.length; ++i)
        {
            if (magic[i] != data[start + i])
            {
                return false;
            }
        }

        return true;
    }

    // Inner Types

    public static final class VideoHeader
    {
        /**
         * An immutable holder that readVideoHeader fills and writeHeader reads.
         */
        public final int width;
        public final int height;
        public final int bitRate;
        public final int profile;
        public final int level;
        public final int timeScaleNum;
        public final int timeScaleDen;
        public final int frameCount;
        public final int duration;

        public VideoHeader(final int width, final int height, final int bitRate, final int profile,
            final int level, final int timeScaleNum, final int timeScaleDen, final int frameCount,
            final int duration)
        {
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.profile = profile;
            this.level = level;
            this.timeScaleNum = timeScaleNum;
            this.timeScaleDen = timeScaleDen;
            this.frameCount = frameCount;
            this.duration = duration;
        }
    }

    // Private Constructor

    private CodecInfo()
    {
    }
}
