/*
 * Compares decoded values by content, recursing through areEqual so that arrays, maps and lists
 * nested at any depth are compared element by element. Values that are none of these, or whose
 * kinds differ, fall back to equals.
 */
package rtmp;

import com.quanoria.uv.amf.ClassObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Equality by content for decoded values: arrays, maps and lists are compared element by element,
 * at any depth.
 */
public final class ArrayUtils {

    /**
     * The identity check also covers two nulls. An Object[] compared with a List falls through to
     * equals and is not equal.
     */
    public static boolean areEqual(final Object a, final Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Object[] && b instanceof Object[]) {
            return listsEqual(Arrays.asList((Object[]) a), Arrays.asList((Object[]) b));
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof Map && b instanceof Map) {
            return mapsEqual((Map<?, ?>) a, (Map<?, ?>) b);
        }
        if (a instanceof List && b instanceof List) {
            return listsEqual((List<?>) a, (List<?>) b);
        }
        return a.equals(b);
    }

    public static boolean mapsEqual(final Map<?, ?> a, final Map<?, ?> b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (final Map.Entry<?, ?> entry : a.entrySet()) {
            // containsKey is checked as well because get returns null both for a missing key and
            // for a key whose value is null.
            if (!b.containsKey(entry.getKey()) || !areEqual(entry.getValue(), b.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    public static boolean listsEqual(final List<?> a, final List<?> b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        // The sizes already match, so walking b in step with a never runs past its end.
        final Iterator<?> ib = b.iterator();
        for (final Object value : a) {
            if (!areEqual(value, ib.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both arguments must be non-null, since their fields are read directly.
     */
    public static boolean classObjectsEqual(final ClassObject a, final ClassObject b) {
        return a.className.equals(b.className) && mapsEqual(a.propertyValues, b.propertyValues);
    }

    private ArrayUtils() {
    }
}
