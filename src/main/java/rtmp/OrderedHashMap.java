/*
 * Insertion-ordered map whose constructor sets only the initial capacity, keeping LinkedHashMap's
 * default load factor.
 */
package rtmp;

import java.util.LinkedHashMap;

/**
 * A hash map that iterates in insertion order.
 */
public final class OrderedHashMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public OrderedHashMap(final int capacity) {
        super(capacity);
    }
}
