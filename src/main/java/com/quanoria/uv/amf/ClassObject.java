package com.quanoria.uv.amf;

import rtmp.ArrayUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A typed object represented by its class name and its property values.
 */
public final class ClassObject implements Serializable {

    /**
     * Fixed so instances serialised earlier still deserialise after the class is recompiled;
     * changing it makes those streams unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The name of the class, or the empty string if it is unspecified
     */
    public String className = null;

    /**
     * Property names mapped to values
     */
    public Map<String, Object> propertyValues = null;

    /**
     * Initialises this object with the supplied parameters
     *
     * @param className         the name of the class this object represents
     * @param propertyValues    a property map that is copied into this class object
     */
    public ClassObject(String className, Map<String,Object> propertyValues) {
        // Only this constructor checks the name; the map-only constructor uses the empty string
        // instead, so className starts non-null in every case.
        if (className == null) {
            throw new IllegalArgumentException("Parameter 'className' is null");
        }
        this.className = className;
        // The map is copied, so later changes to the caller's map do not reach this object; a null
        // map makes the LinkedHashMap copy throw NullPointerException.
        this.propertyValues = new LinkedHashMap<String, Object>(propertyValues);
    }

    /**
     * Initialises this object with the supplied parameters
     *
     * @param className the name of the class this object represents
     */
    public ClassObject(String className) {
        this( className, new LinkedHashMap<String, Object>(16) );
    }

    /**
     * Initialises this object with an empty class name and a supplied property map
     *
     * @param propertyValues    a property map that is copied into this class object
     */
    public ClassObject(Map<String,Object> propertyValues) {
        this.className = "";
        this.propertyValues = new LinkedHashMap<String, Object>(propertyValues);
    }

    /**
     * Initialises this object with the class name "Unknown Class"
     */
    public ClassObject() {
        this("Unknown Class");
    }

    @Override public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ClassObject)) {
            return false;
        }

       return ArrayUtils.classObjectsEqual(this, (ClassObject) obj);
    }

    @Override public int hashCode() {
        // Adds the name's hash to the map's; className is public, so setting it to null after
        // construction makes this throw.
        return this.className.hashCode() + (this.propertyValues == null ? 0 : this.propertyValues.hashCode());
    }

    @Override public String toString() {
        return "ClassObject [" + this.className + "]";
    }
}
