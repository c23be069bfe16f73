/*
 * Wraps a string-keyed property map under a fixed class name and compares instances by map content
 * through ArrayUtils.
 */
package com.quanoria.uv.amf3;

import rtmp.ArrayUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ObjectProxy {
    public static final String CLASS_NAME = "flex.messaging.io.ObjectProxy";

    public final Map<String, Object> object;

    public ObjectProxy() {
        this(null);
    }

    /**
     * A null map becomes a new empty LinkedHashMap, so object is never null; a non-null map is
     * kept as passed.
     */
    public ObjectProxy(final Map<String, Object> object) {
        this.object = object == null ? new LinkedHashMap<String, Object>() : object;
    }

    @Override public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ObjectProxy)) {
            return false;
        }

        return ArrayUtils.mapsEqual(this.object, ((ObjectProxy)obj).object);
    }

    /**
     * A constant hash stays consistent with the map-based equals.
     */
    @Override public int hashCode() {
        return 0;
    }
}
