/*
 * Models a shared object update as a name, a version, a persistence flag and an ordered event
 * list. Message equality goes through ObjectComparator, which compares names ignoring case and
 * events pairwise, values included. Each SharedObjectEvent, by contrast, matches another by type
 * and key alone, so a list of events can find an earlier change to the same key.
 */
package rtmp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A shared object message: name, version, persistence flag and a list of events.
 *
 */
public final class SharedObjectMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;
    public int version;
    public boolean persistent;
    public List<SharedObjectEvent> events;

    public SharedObjectMessage(final String name, final int version, final boolean persistent) {
        // Starts with an empty LinkedList so events can be appended at once.
        this(name, version, persistent, new LinkedList<SharedObjectEvent>());
    }

    public SharedObjectMessage(final String name, final int version, final boolean persistent, final List<SharedObjectEvent> events) {
        this.name = name;
        this.version = version;
        this.persistent = persistent;
        // The list is stored as given, so changes made through the caller's reference show up in
        // this message.
        this.events = events;
    }

    /**
     * Leaves name and events null, so toString and equals need both set first.
     */
    public SharedObjectMessage() {
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof SharedObjectMessage)) return false;
        return ObjectComparator.isSameSharedObject(this, (SharedObjectMessage)obj);
    }

    @Override
    public int hashCode() {
        // Hashes the name as written, or gives 0 when it is null.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        // Lists each event through its own toString.
        return "SharedObjectMessage [" + name + "," + version + "," + persistent + "," + Arrays.toString(events.toArray()) + "]";
    }
    
    public static final class SharedObjectEvent implements Serializable {

        private static final long serialVersionUID = 1L;

        public int type;
        public String key;
        public Object value;

        public SharedObjectEvent(final int type) {
            this.type = type;
            this.key = null;
            this.value = null;
        }
        
        public SharedObjectEvent(final int type, final String key, final Object value) {
            this.type = type;
            this.key = key;
            this.value = value;
        }

        public SharedObjectEvent() {
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) return false;
            if (obj == this) return true;
            if (!(obj instanceof SharedObjectEvent)) return false;
            final SharedObjectEvent e = (SharedObjectEvent)obj;
            // Events match by type and key; the value is ignored, so List.contains and remove
            // find the change of a property. A null key matches only the same instance.
            // isSameSharedObjectEvent compares all three fields.
            return this.key == null ? false : this.type == e.type && this.key.equals(e.key);
        }

        @Override
        public int hashCode() {
            // Only the key feeds the hash, so events that are equal by type and key share it.
            return key == null ? 0 : key.hashCode();
        }

        @Override
        public String toString() {
            // Object array values print element by element.
            return "SharedObjectMessage.Event [" + type + "," + key + "," + (value instanceof Object[] ? 
                                                                                     Arrays.toString((Object[])value) : value) + "]";
        }
        
    }

}
