/*
 * Wraps a list under a fixed class name and compares instances by list content through ArrayUtils.
 */
package com.quanoria.uv.amf3;

import rtmp.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public final class ArrayCollection {
    public static final String CLASS_NAME = "flex.messaging.io.ArrayCollection";

    public final List<Object> array;

    public ArrayCollection() {
        this(null);
    }

    /**
     * A null list is replaced by a new empty ArrayList, so the array field is never null.
     */
    public ArrayCollection(final List<Object> array) {
        this.array = array == null ? new ArrayList<Object>() : array;
    }

    @Override public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ArrayCollection)) {
            return false;
        }

        return ArrayUtils.listsEqual(this.array, ((ArrayCollection)obj).array);
    }

    /**
     * A constant hash stays consistent with the list-based equals.
     */
    @Override public int hashCode() {
        return 0;
    }
}
