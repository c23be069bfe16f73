/*
 * Holds the protocol version number as a single constant.
 */
package rtmp;

/**
 * RTMP version.
 * <p>
 *
 */
public final class RtmpVersion {

    public static final int VERSION = 2;
    
    private RtmpVersion() {
    }

}
