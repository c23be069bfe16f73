package rtmp;

/**
 * RTMP port.
 * <p>
 *
 */
public final class RtmpPort {

    /**
     * The well-known RTMP TCP port.
     */
    public static final int DEFAULT_PORT = 1935;
    
    private RtmpPort() {
    }

}
