package rtmp;

/**
 * Packing and unpacking of audio header bytes.
 * <p>
 *
 */
public final class AacHeaders {

    public static final int CHANNEL_TYPE_0 = 0;
    public static final int CHANNEL_TYPE_1 = 1;
    public static final int CHANNEL_TYPE_2 = 2;
    public static final int CHANNEL_TYPE_3 = 3;
    public static final int CHANNEL_TYPE_4 = 4;
    public static final int CHANNEL_TYPE_5 = 5;
    public static final int CHANNEL_TYPE_6 = 6;
    public static final int CHANNEL_TYPE_7 = 7;
    public static final int CHANNEL_TYPE_8 = 8;
    public static final int CHANNEL_TYPE_10 = 10;
    public static final int CHANNEL_TYPE_11 = 11;
    public static final int CHANNEL_TYPE_14 = 14;
    public static final int CHANNEL_TYPE_15 = 15;
    
    public static final int PROFILE_0 = 0;
    public static final int PROFILE_1 = 1;
    public static final int PROFILE_2 = 2;
    public static final int PROFILE_3 = 3;
    
    public static final int SAMPLE_RATE_INDEX_0 = 0;
    public static final int SAMPLE_RATE_INDEX_1 = 1;
    
    public static final int CHANNEL_CONFIG_0 = 0; 
    public static final int CHANNEL_CONFIG_1 = 1;

    /**
     * Arguments bind by position. The CHANNEL_TYPE value fills bits 4-7, the PROFILE value bits
     * 2-3, the SAMPLE_RATE_INDEX value bit 1 and CHANNEL_CONFIG bit 0. For HEADER_0:
     * (10<<4)+(3<<2)+(1<<1)+1 = 175, stored as byte -81.
     */
    public static final byte HEADER_0 = (byte)buildHeader(CHANNEL_TYPE_10, PROFILE_3, SAMPLE_RATE_INDEX_1, CHANNEL_CONFIG_1);  
    public static final byte HEADER_1 = (byte)buildHeader(CHANNEL_TYPE_5, PROFILE_0, SAMPLE_RATE_INDEX_1, CHANNEL_CONFIG_0);  
    public static final byte HEADER_2 = (byte)buildHeader(CHANNEL_TYPE_11, PROFILE_1, SAMPLE_RATE_INDEX_1, CHANNEL_CONFIG_0);  
    public static final byte HEADER_3 = (byte)buildHeader(CHANNEL_TYPE_7, PROFILE_0, SAMPLE_RATE_INDEX_1, CHANNEL_CONFIG_0);
    public static final byte HEADER_4 = (byte)buildHeader(CHANNEL_TYPE_8, PROFILE_0, SAMPLE_RATE_INDEX_1, CHANNEL_CONFIG_0);

    private static final int[] SAMPLE_RATES = new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    
    public static int getProfile(int header) {
        // The mask keeps the result in 0..15 even for a sign-extended byte. -81 >> 4 is -6, and -6
        // & 0xF is 10.
        return (header >> 4) & 0xF;
    }

    public static int getSampleRateIndex(int header) {
        return (header >> 2) & 0x3;
    }
    
    public static int getChannelConfig(int header) {
        return (header >> 1) & 0x1;
    }

    public static int getFrameFlag(int header) {
        return header & 0x1;
    }

    /**
     * Each field is masked before shifting, so an oversized value is truncated rather than
     * spilling into its neighbour. Profile 17 is stored as 1. The fields never overlap, so + acts
     * like |.
     */
    public static int buildHeader(int audioProfile, int sampleRateIndex, int channelConfiguration, int frameFlag) {
        return 0 + ((audioProfile & 0xF) << 4) + ((sampleRateIndex & 0x3) << 2) + ((channelConfiguration & 0x1) << 1) + (frameFlag & 0x1);
    }
    
    /**
     * Only the listed upper-nibble values count as key frames; every other value returns false.
     */
    public static boolean isKeyFrame(final int header) {
        switch(getProfile(header)) {
        case AacHeaders.CHANNEL_TYPE_2:
        case AacHeaders.CHANNEL_TYPE_4:
        case AacHeaders.CHANNEL_TYPE_5:
        case AacHeaders.CHANNEL_TYPE_6:
        case AacHeaders.CHANNEL_TYPE_10:
        case AacHeaders.CHANNEL_TYPE_11:
        case AacHeaders.CHANNEL_TYPE_14:
            return true;
        }
        return false;
    }

    /**
     * buf and idx are read only when the upper nibble is 10, and then both buf[idx] and buf[idx+1]
     * must exist. All other unlisted values return -1.
     */
    public static int getFrameSize(final int header, final byte[] buf, final int idx) {
        final int profile = getProfile(header);
        switch(profile) {
            case AacHeaders.CHANNEL_TYPE_2:
                final int sampleRateIndex = getSampleRateIndex(header);
                // 1 or 2 frames. The two-bit index 3 falls to the default case: 2 frames give
                // 9216000 / 44100 = 208.
                final int numberOfFrames = 1 + getFrameFlag(header); 
                switch(sampleRateIndex) {
                    case 0:
                        return (4608000 * numberOfFrames) / 5512;
                    case 1:
                        return (4608000 * numberOfFrames) / 11025;
                    case 2:
                        return (4608000 * numberOfFrames) / 22050;
                    default:
                        return (4608000 * numberOfFrames) / 44100;
                }
            case AacHeaders.CHANNEL_TYPE_6:
                return 32;
            case AacHeaders.CHANNEL_TYPE_10:
                final int xx = ((buf[idx] & 0xFF) << 8) + ((buf[idx+1] & 0xFF) << 0);
                // Integer division truncates: a count of 1 at table index 4 gives 1024000 / 44100
                // = 23. A count of 0 yields 0. A table index of 13 to 15 lies past the 13-entry
                // SAMPLE_RATES array and throws ArrayIndexOutOfBoundsException.
                return (1024000 * ((xx >> 3) & 0x7)) / SAMPLE_RATES[(xx >> 7) & 0xF];
            case AacHeaders.CHANNEL_TYPE_11:
                return 20;
        }
        return -1;
    }

    // PRIVATE CONSTRUCTOR
    private AacHeaders() {
    }

}
