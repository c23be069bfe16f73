/*
 * Lists the lowercase scheme strings that start an RTMP URI, one constant per protocol variant.
 */
package rtmp;

/**
 * Protocol schemes. Protocol schemes start the URI.
 *
 */
public final class ProtocolSchemes {     
  
    public static final String RTMP = "rtmp";	
    public static final String RTMPT = "rtmpt";	
    public static final String RTMPS = "rtmps";
    public static final String RTMPE = "rtmpe";
    public static final String RTMPTE = "rtmpte";	
    
    private ProtocolSchemes() {
    }

}
