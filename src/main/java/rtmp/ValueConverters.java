package rtmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains methods that convert a raw value to a specific type. A standard algorithm for each one would be to try two
 * things:
 * <ol>
 * <li>Check for it be the desired type.</li>
 * <li>If an object is an object[], then if the array size is greater than 0, return the first element.</li>
 * </ol>
 * 
 */
public final class ValueConverters {

    /** An immutable empty array. */
    public static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Returns the argument as a Boolean.
     * 
     * @param value
     *            object to check
     * @return the object as a Boolean or null
     */
    public static final Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;
            // Nested arrays are unwrapped by following first elements, and an empty array at any
            // level gives null. No conversion is done, so the string "true" gives null.
            return arr.length > 0 ? toBoolean(arr[0]) : null;
        }
        return null;
    }

    /**
     * Returns the argument as an Integer.
     * 
     * @param value
     *            object to check
     * @return the object as an Integer or null
     */
    public static final Integer toInteger(Object value) {
        // Only an Integer qualifies; a Long or Double gives null rather than a converted value.
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;
            return arr.length > 0 ? toInteger(arr[0]) : null;
        }
        return null;
    }

    /**
     * Returns the argument as a String.
     * 
     * @param value
     *            object to check
     * @return the object as String or null
     */
    public static final String toStr(Object value) {
        // No toString is applied, so a number gives null.
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;
            return arr.length > 0 ? toStr(arr[0]) : null;
        }
        return null;
    }

    /**
     * Returns the argument as a Map.
     * 
     * @param value
     *            object to check
     * @return the object as a Map, or a new map holding it under "result"
     */
    public static final Map<String, Object> toMap(Object value) {
        if (value instanceof Map) {
            // An existing map is returned as the same object, unchecked. Changes to the result
            // change the caller's map. Anything else, null included, is wrapped under "result".
            return (Map) value;
        }
        Map<String, Object> result = new HashMap<String, Object>(4);
        result.put("result", value);
        return result;
    }

    /**
     * Returns the argument as an Object array.
     * 
     * @param value
     *            object to check
     * @return object as an array
     */
    public static final Object[] toArray(Object value) {
        if (value == null) {
            // null becomes the shared empty array. An array is returned as it is, not copied, so
            // writing into the result changes the argument.
            return EMPTY_ARRAY;
        } else if (value instanceof Object[]) {
            return (Object[]) value;
        } else {
            return new Object[] { value };
        }
    }

    /**
     * Returns an array merging two array objects of contents.
     * 
     * @param arg0
     *            first object
     * @param arg1
     *            second object
     * @return object array combining input arrays
     */
    public static final Object[] concatArrays(Object arg0, Object arg1) {
        // If one side is null, the other goes through toArray, so two nulls give EMPTY_ARRAY and a
        // lone array comes back uncopied.
        if (arg0 == null) {
            return ValueConverters.toArray(arg1);
        } else if (arg1 == null) {
            return ValueConverters.toArray(arg0);
        } else {
            // Here the result is always a new array. Array arguments are flattened one level and
            // other values added whole, e.g. [a, b] and c give [a, b, c].
            List<Object> data = new ArrayList<Object>(16);
            if (arg0 instanceof Object[]) {
                Object[] nulls = (Object[]) arg0;
                for (Object object : nulls) {
                    data.add(object);
                }
            } else {
                data.add(arg0);
            }
            // check second next
            if (arg1 instanceof Object[]) {
                Object[] args = (Object[]) arg1;
                for (Object object : args) {
                    data.add(object);
                }
            } else {
                data.add(arg1);
            }
            return data.toArray();
        }
    }

    /**
     * Returns the command's data or arguments object as a Map. This method is intended for use with those Commands which
     * have values saved in the data or arguments, after the AMF decoding of the RTMP packet upon receipt.
     * 
     * @param command
     *            command object
     * @return map containing either command's data or arguments
     */
    public static final Map<String, Object> messageMap(Command command) {
        // data is used whenever it is non-null. If both are null, the map holds result mapped to
        // null.
        return ValueConverters.toMap(command.data == null ? command.arguments : command.data);
    }

    /** Default constructor. */
    private ValueConverters() {
        // not used
    }

}
