/*
 * Builds fresh mutable HashMaps for connect request parameters and for status replies.
 * connectParams fills the eleven connect keys, and statusObject fills code, level and description.
 * The error, status and detailed variants call statusObject with a fixed level, and the detailed
 * one then adds two more keys.
 */
package rtmp;

import com.quanoria.uv.ObjectEncoding;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for connect parameters and status objects.
 * <ul>
 * <li>{@link #connectParams(String, boolean, String, String, String, String, int, int, int, int, ObjectEncoding)}
 * <li>{@link #statusObject(String, String, String)}
 * <li>{@link #errorObject(String, String)}
 * <li>{@link #statusObjectOf(String, String)}
 * <li>{@link #statusObjectWithDetails(String, String, String, String)}
 * </ul>
 * 
 */
public final class ConnectObjects {

    public static final String KEY_APP = "app";
    public static final String KEY_FPAD = "fpad"; 
    public static final String KEY_PAGE_URL = "pageUrl";
    public static final String KEY_SWF_URL = "swfUrl";
    public static final String KEY_TC_URL = "tcUrl";

    public static final String KEY_FLASH_VER = "flashVer";
    public static final String KEY_AUDIO_CODECS ="audioCodecs";
    public static final String KEY_VIDEO_CODECS = "videoCodecs";
    public static final String KEY_VIDEO_FUNCTION = "videoFunction";
    public static final String KEY_CAPABILITIES = "capabilities";

    public static final String KEY_OBJECT_ENCODING = "objectEncoding";

    public static Map<String, Object> connectParams(String app, boolean fpad, String pageUrl, String swfUrl, String tcUrl, String flashVer, int videoCodecs, int audioCodecs, 
                                                    int videoFunction, int capabilities, ObjectEncoding encoding) {
        // Capacity 16 with the default load factor resizes only past 12 entries, so the 11 puts
        // below fit without rehashing.
        final Map<String, Object> map = new HashMap<String, Object>(16);
        map.put(KEY_APP, app);
        // Primitive arguments are boxed, so the map holds a Boolean here and Integer values for
        // the four numeric keys.
        map.put(KEY_FPAD, fpad);
        map.put(KEY_PAGE_URL, pageUrl);
        map.put(KEY_SWF_URL, swfUrl);
        map.put(KEY_TC_URL, tcUrl);
        map.put(KEY_FLASH_VER, flashVer);
        map.put(KEY_VIDEO_CODECS, videoCodecs); // Integer
        map.put(KEY_AUDIO_CODECS, audioCodecs); // Integer
        map.put(KEY_VIDEO_FUNCTION, videoFunction); // Integer
        map.put(KEY_CAPABILITIES, capabilities); // Integer
        // Only AMF0 maps to 0; every other value, null included, maps to 3.
        map.put(KEY_OBJECT_ENCODING, encoding == ObjectEncoding.AMF0 ? 0 : 3);
        return map;
    }

    public static Map<String, Object> statusObject(final String code, final String level, final String description) {
        // Capacity 8 resizes past 6 entries, which leaves room for the two extra keys that
        // statusObjectWithDetails adds to these three.
        final Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("code", code);
        map.put("level", level);
        map.put("description", description);
        return map;
    }

    /**
     * Gives the same map as statusObject, with the level set to error.
     */
    public static Map<String, Object> errorObject(final String code, final String description) {
        return statusObject(code,"error",description);
    }
    
    public static Map<String, Object> statusObjectOf(final String code, final String description) {
        return statusObject(code,"status",description);
    }
    
    public static Map<String, Object> statusObjectWithDetails(final String code, final String description, final String details, final String clientId) {
        final Map<String, Object> map = statusObject(code, "status", description);
        map.put("details", details);
        // The key is lowercase clientid, unlike the clientId parameter.
        map.put("clientid", clientId);
        return map;
    }

    // PRIVATE CONSTRUCTOR
    private ConnectObjects() {
    }

}
