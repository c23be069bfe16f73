/*
 * Helper for filling a configuration map with defaults of the right type.
 */
package rtmp;

import java.util.Map;

public final class TypedMaps {

    /**
     * Puts the default value under the key unless the map already holds a value of the given type
     * there.
     */
    public static <T> void putIfMissingOrWrongType(final Map<String, Object> map, final String key, final Class<T> type, final T defaultValue) {
        // isInstance is false for null, so an absent key or a null value also gets the default; a
        // String "4096" where an Integer is required is replaced.
        if (!type.isInstance(map.get(key))) {
            map.put(key, defaultValue);
        }
    }

    private TypedMaps() {
    }
}
