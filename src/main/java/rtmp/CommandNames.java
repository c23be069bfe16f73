/*
 * Names string constants for RTMP command names. DISCONNECT and DISCONNECT_ALT hold equal strings,
 * so a name comparison cannot tell them apart.
 */
package rtmp;

/**
 * Command names.
 * <p>
 *
 */
public final class CommandNames {     
  
    public static final String CONNECT = "connect";
    public static final String ON_STATUS = "onStatus";
    public static final String DISCONNECT = "disconnect";
    public static final String CREATE_STREAM = "createStream";
    public static final String DELETE_STREAM = "deleteStream";
    public static final String CLOSE_STREAM = "closeStream";
    public static final String RELEASE_STREAM = "releaseStream";
    public static final String PUBLISH = "publish";
    public static final String PAUSE = "pause";
    public static final String PAUSE_RAW = "pauseRaw";
    public static final String SEEK = "seek";
    public static final String PLAY = "play";
    public static final String PLAY2 = "play2";
    public static final String DISCONNECT_ALT = "disconnect";
    public static final String RECEIVE_VIDEO = "receiveVideo";
    public static final String RECEIVE_AUDIO = "receiveAudio";

    /**
     * Private, so the class serves only its constants.
     */
    private CommandNames() {
    }

}
