/*
 * Holds an array as a map of named entries plus a dense list of indexed items, and compares two
 * arrays by the content of both through ArrayUtils.
 */
package com.quanoria.uv.amf3;

import rtmp.ArrayUtils;

import java.util.List;
import java.util.Map;

public final class Array {

    /**
     * key/value pairs
     */
    public final Map<String, Object> map;

    /**
     * densely mapped array items
     */
    public final List<Object> list;

    /**
     * Keeps both references as passed, without copying them or checking for null.
     */
    public Array(final Map<String, Object> map, final List<Object> list) {
        this.map  = map;
        this.list = list;
    }

    @Override public boolean equals(final Object  obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Array)) {
            return false;
        }

        return ArrayUtils.mapsEqual(this.map, ((Array) obj).map) &&
               ArrayUtils.listsEqual(this.list, ((Array) obj).list);
    }

    /**
     * A constant keeps hashCode consistent with the content-based equals for any contents.
     */
    @Override public int hashCode() {
        return 0;
    }
}
