package rtmp;

/**
 * Packing and unpacking of the FLV audio tag header byte: sound format, rate, size and type.
 * <p>
 *
 */
public final class AacHeaders {

    public static final int SOUND_FORMAT_PCM = 0;
    public static final int SOUND_FORMAT_ADPCM = 1;
    public static final int SOUND_FORMAT_MP3 = 2;
    public static final int SOUND_FORMAT_PCM_LITTLE_ENDIAN = 3;
    public static final int SOUND_FORMAT_NELLYMOSER_16_KHZ = 4;
    public static final int SOUND_FORMAT_NELLYMOSER_8_KHZ = 5;
    public static final int SOUND_FORMAT_NELLYMOSER = 6;
    public static final int SOUND_FORMAT_G711_A_LAW = 7;
    public static final int SOUND_FORMAT_G711_MU_LAW = 8;
    public static final int SOUND_FORMAT_AAC = 10;
    public static final int SOUND_FORMAT_SPEEX = 11;
    public static final int SOUND_FORMAT_MP3_8_KHZ = 14;
    public static final int SOUND_FORMAT_DEVICE_SPECIFIC = 15;
    
    public static final int SOUND_RATE_5_5_KHZ = 0;
    public static final int SOUND_RATE_11_KHZ = 1;
    public static final int SOUND_RATE_22_KHZ = 2;
    public static final int SOUND_RATE_44_KHZ = 3;
    
    public static final int SOUND_SIZE_8_BIT = 0;
    public static final int SOUND_SIZE_16_BIT = 1;
    
    public static final int SOUND_TYPE_MONO = 0; 
    public static final int SOUND_TYPE_STEREO = 1;

    /**
     * The sound format fills bits 4-7, the sound rate bits 2-3, the sound size bit 1 and the sound
     * type bit 0. For HEADER_AAC:
     * (10<<4)+(3<<2)+(1<<1)+1 = 175, stored as byte -81.
     */
    public static final byte HEADER_AAC = (byte)buildHeader(SOUND_FORMAT_AAC, SOUND_RATE_44_KHZ, SOUND_SIZE_16_BIT, SOUND_TYPE_STEREO);  
    public static final byte HEADER_NELLYMOSER_8_KHZ = (byte)buildHeader(SOUND_FORMAT_NELLYMOSER_8_KHZ, SOUND_RATE_5_5_KHZ, SOUND_SIZE_16_BIT, SOUND_TYPE_MONO);  
    public static final byte HEADER_SPEEX = (byte)buildHeader(SOUND_FORMAT_SPEEX, SOUND_RATE_11_KHZ, SOUND_SIZE_16_BIT, SOUND_TYPE_MONO);  
    public static final byte HEADER_G711_A_LAW = (byte)buildHeader(SOUND_FORMAT_G711_A_LAW, SOUND_RATE_5_5_KHZ, SOUND_SIZE_16_BIT, SOUND_TYPE_MONO);
    public static final byte HEADER_G711_MU_LAW = (byte)buildHeader(SOUND_FORMAT_G711_MU_LAW, SOUND_RATE_5_5_KHZ, SOUND_SIZE_16_BIT, SOUND_TYPE_MONO);

    private static final int[] SAMPLE_RATES = new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    
    public static int getSoundFormat(int header) {
        // The mask keeps the result in 0..15 even for a sign-extended byte. -81 >> 4 is -6, and -6
        // & 0xF is 10.
        return (header >> 4) & 0xF;
    }

    public static int getSoundRate(int header) {
        return (header >> 2) & 0x3;
    }
    
    public static int getSoundSize(int header) {
        return (header >> 1) & 0x1;
    }

    public static int getSoundType(int header) {
        return header & 0x1;
    }

    /**
     * Each field is masked before shifting, so an oversized value is truncated rather than
     * spilling into its neighbour. Format 17 is stored as 1. The fields never overlap, so + acts
     * like |.
     */
    public static int buildHeader(int soundFormat, int soundRate, int soundSize, int soundType) {
        return ((soundFormat & 0xF) << 4) + ((soundRate & 0x3) << 2) + ((soundSize & 0x1) << 1) + (soundType & 0x1);
    }
    
    /**
     * Only the listed sound formats count as key frames; every other value returns false.
     */
    public static boolean isKeyFrame(final int header) {
        switch(getSoundFormat(header)) {
        case SOUND_FORMAT_MP3:
        case SOUND_FORMAT_NELLYMOSER_16_KHZ:
        case SOUND_FORMAT_NELLYMOSER_8_KHZ:
        case SOUND_FORMAT_NELLYMOSER:
        case SOUND_FORMAT_AAC:
        case SOUND_FORMAT_SPEEX:
        case SOUND_FORMAT_MP3_8_KHZ:
            return true;
        }
        return false;
    }

    /**
     * buf and idx are read only for AAC, and then both buf[idx] and buf[idx+1]
     * must exist. All other unlisted values return -1.
     */
    public static int getFrameSize(final int header, final byte[] buf, final int idx) {
        switch(getSoundFormat(header)) {
            case SOUND_FORMAT_MP3:
                // 1 or 2 channels. The rate 44 kHz falls to the default case: 2 channels give
                // 9216000 / 44100 = 208.
                final int channels = 1 + getSoundType(header); 
                switch(getSoundRate(header)) {
                    case SOUND_RATE_5_5_KHZ:
                        return (4608000 * channels) / 5512;
                    case SOUND_RATE_11_KHZ:
                        return (4608000 * channels) / 11025;
                    case SOUND_RATE_22_KHZ:
                        return (4608000 * channels) / 22050;
                    default:
                        return (4608000 * channels) / 44100;
                }
            case SOUND_FORMAT_NELLYMOSER:
                return 32;
            case SOUND_FORMAT_AAC:
                final int config = ((buf[idx] & 0xFF) << 8) + (buf[idx+1] & 0xFF);
                // Integer division truncates: a count of 1 at table index 4 gives 1024000 / 44100
                // = 23. A count of 0 yields 0. A table index of 13 to 15 lies past the 13-entry
                // SAMPLE_RATES array and throws ArrayIndexOutOfBoundsException.
                return (1024000 * ((config >> 3) & 0x7)) / SAMPLE_RATES[(config >> 7) & 0xF];
            case SOUND_FORMAT_SPEEX:
                return 20;
        }
        return -1;
    }

    private AacHeaders() {
    }

}
