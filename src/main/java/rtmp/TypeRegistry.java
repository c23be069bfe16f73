/*
 * Per-message lists keyed by table id, created on first use or reset by register.
 */
package rtmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reference tables of one AMF message, by id: 0 holds the AMF0 objects read, 1 to 3 the AMF3
 * strings, objects and traits read; 4 to 7 are kept for the writers, which write every value in
 * full. Registering an id starts its table afresh, as AmfCodec does for each message.
 */
public class TypeRegistry {
    private final Map<Integer, List<Object>> tables = new HashMap<Integer, List<Object>>(8);

    public void register(final int id) {
        // Any list already held for the id is replaced, dropping every reference read before.
        tables.put(id, new ArrayList<Object>());
    }

    final List<Object> table(final int id) {
        // Unknown ids get an empty list here, so callers never see null.
        List<Object> table = tables.get(id);
        if (table == null) {
            register(id);
            table = tables.get(id);
        }
        return table;
    }
}
