/*
 * Compares commands and shared object messages field by field, with ArrayUtils.areEqual judging
 * the untyped data, arguments, keys and values.
 */
package rtmp;

/**
 * Equality helpers for commands and shared object messages.
 * <p>
 *
 */
public final class ObjectComparator {

    public static boolean isSameCommand(final Command c1, final Command c2) {
        if(c1.invokeId != c2.invokeId) return false;
        // A null name in c1 throws NullPointerException.
        if(!c1.name.equals(c2.name)) return false;
        if(!ArrayUtils.areEqual(c1.data, c2.data)) return false;
        if(!ArrayUtils.areEqual(c1.arguments, c2.arguments)) return false;
        return true;
    }

    public static boolean isSameSharedObject(final SharedObjectMessage so1, final SharedObjectMessage so2) {
        // so1 needs a non-null name and both messages need non-null event lists, or
        // NullPointerException is thrown.
        if(!so1.name.equalsIgnoreCase(so2.name)) return false;
        if(so1.version != so2.version) return false;
        if(so1.persistent != so2.persistent) return false;
        // Checking the sizes first keeps get(i) within so2's list, and the events must then match
        // pairwise in order.
        if(so1.events.size() != so2.events.size()) return false;
        final int k = so1.events.size();
        for(int i=0; i<k; i++) {
            if(!isSameSharedObjectEvent(so1.events.get(i), so2.events.get(i))) return false;
        }
        return true;
    }
    
    public static boolean isSameSharedObjectEvent(final SharedObjectMessage.SharedObjectEvent e1, final SharedObjectMessage.SharedObjectEvent e2) {
        // Unlike SharedObjectEvent.equals, this also compares the value.
        if(e1.type != e2.type) return false;
        if(!ArrayUtils.areEqual(e1.key, e2.key)) return false;
        if(!ArrayUtils.areEqual(e1.value, e2.value)) return false;
        return true;
    }
 
    // PRIVATE CONSTRUCTOR
    private ObjectComparator() {
    }

}
