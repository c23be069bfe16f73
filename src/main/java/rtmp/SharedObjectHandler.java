/*
 * Keeps a local copy of a shared object's properties, turns local edits into queued events, and
 * applies incoming sync messages to that copy. Local puts and removes do not change the visible
 * data; they add events to the single pending SharedObjectMessage built by enqueue, and flush
 * hands that message to the SyncHandler. A value set locally waits in a side map until a type 5
 * event copies it into the store. applyUpdates records the peer's version, which the next new
 * pending message carries, and reports the resulting changes to the change listener.
 */
package rtmp;

import com.quanoria.uv.client.rtmp.ISharedObject;
import com.quanoria.uv.invoker.IMethodInvoker;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles shared object behavior with tracking local changes and proceed
 * remote updates.
 *
 */
public final class SharedObjectHandler {

    /**
     * Converts shared object changes into flush message.
     */
    public interface SyncHandler {

        /**
         * Processes completed message for outgoing flush.
         *
         * @param msg
         *            shared object message
         */
        void onFlush(SharedObjectMessage msg);
    }

    /**
     * A map view over the store that hides the null sentinel and turns put, remove and clear into
     * queued events instead of direct edits.
     */
    final class ChangeTrackingMap<K, V> extends AbstractMap {

        private static final long serialVersionUID = -8534991009956310484L;

        /**
         * The store is a ConcurrentHashMap, which rejects null values, so nulls are kept as
         * nullSentinel.
         */
        private final Map<String, Object> store;
        /** locally set values awaiting confirmation */
        private final Map<String, Object> removedValues;

        public ChangeTrackingMap(Map<String, Object> store) {
            super();
            this.store = store;
            this.removedValues = new HashMap<String, Object>(16);
        }

        @Override
        public void clear() {
            // Each key gets its own remove event, and the store itself is not emptied here.
            for (String key : this.store.keySet()) {
                this.remove(key);
            }
        }

        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            return this.store.entrySet();
        }

        @Override
        public Set<String> keySet() {
            return this.store.keySet();
        }

        @Override
        public Collection<Object> values() {
            return this.store.values();
        }

        @Override
        public boolean containsKey(Object key) {
            return this.store.containsKey(key);
        }

        @Override
        public boolean containsValue(Object value) {
            // A null query is translated to the sentinel so that stored nulls are found.
            return this.store.containsValue(value == null ? nullSentinel : value);
        }

        @Override
        public Object get(Object key) {
            final Object value = this.store.get(key);
            // A missing key and a stored null both return null; containsKey tells them apart.
            return value == nullSentinel ? null : value;
        }

        public Object putValue(final String key, final Object value) {
            final Object oldValue = this.store.get(key);
            // The value is only remembered here, and the store keeps the old value until restore
            // runs on confirmation, so a get right after a put still returns the previous value.
            rememberRemoved(key, value);
            // Update events scheduled in memory
            SharedObjectHandler.this.enqueue(new SharedObjectMessage.SharedObjectEvent(3, key, value));
            // This returns the current stored value, which is still the value from before the put.
            return oldValue == nullSentinel ? null : oldValue;
        }

        @Override
        public Object remove(Object key) {
            final Object oldValue = this.store.get(key);
            // Only keys present in the store produce a type 10 event; a stored null is the
            // sentinel, so it still counts as present.
            if (oldValue == null) {
                return null;
            } else {
                SharedObjectHandler.this.enqueue(new SharedObjectMessage.SharedObjectEvent(10, key.toString(), null));
                return oldValue == nullSentinel ? null : oldValue;
            }
        }

        @Override
        public int size() {
            return this.store.size();
        }

        public Object putSilently(final String key, final Object value) {
            this.store.put(key, value == null ? nullSentinel : value);
            // The argument is returned as given, so a null value comes back as null rather than
            // the sentinel.
            return value;
        }

        public Object restore(final String key) {
            // A key with no remembered value is stored as null, via the sentinel.
            final Object value = takeRemoved(key);
            this.store.put(key, value == null ? nullSentinel : value);
            return value;
        }

        /**
         * Removes attribute without even touching removed map
         *
         * @param key
         *            attribute name
         * @return old value
         */
        public Object removeSilently(final String key) {
            final Object value = this.store.remove(key);
            return value == nullSentinel ? null : value;
        }

        private void rememberRemoved(String key, Object value) {
            // The side map is a plain HashMap, so both rememberRemoved and takeRemoved lock it.
            synchronized (removedValues) {
                this.removedValues.put(key, value);
            }
        }

        private Object takeRemoved(String key) {
            synchronized (removedValues) {
                return removedValues.remove(key);
            }
        }

        @Override
        public Object put(Object key, Object value) {
            // Keys are cast to String, so a key of any other type throws ClassCastException.
            return this.putValue((String) key, value);
        }
    }

    /**
     * A stored null is represented by this marker.
     */
    private static final Object nullSentinel = new Object();

    private final ISharedObject sharedObject;
    private final String name;
    private final boolean persistent;
    private final MediaHandler.SharedObjectListener changeListener;
    private final SyncHandler flushListener;

    /**
     * This is optional; while it is null, type 6 events in applyUpdates are skipped.
     */
    private IMethodInvoker methodInvoker = null;
    private int version = 0;
    private ChangeTrackingMap<String, Object> data = null;

    /** scheduled flush event set */
    private volatile SharedObjectMessage pendingUpdate = null;

    /**
     * Constructs shared object handler for remote-stored object.
     *
     * @param sharedObject
     *            proxy of the shared object
     * @param changeListener
     *            callback listener
     * @param flushListener
     *            listener
     */
    public SharedObjectHandler(final ISharedObject sharedObject, final MediaHandler.SharedObjectListener changeListener, final SyncHandler flushListener) {
        this.sharedObject = sharedObject;
        // Name and persistence are read once, so later changes on the proxy are not seen.
        this.name = sharedObject.getName();
        this.persistent = sharedObject.isPersistent();
        this.changeListener = changeListener;
        this.flushListener = flushListener;
        this.data = new ChangeTrackingMap<String, Object>(new ConcurrentHashMap<String, Object>(16));
    }

    /**
     * Constructs shared object handler for local-stored object.
     *
     * @param name
     *            shared object name
     * @param persistent
     *            whether object is persistent
     * @param changeListener
     *            callback listener
     * @param flushListener
     *            listener
     */
    public SharedObjectHandler(final String name, final boolean persistent, final MediaHandler.SharedObjectListener changeListener, final SyncHandler flushListener) {
        this.sharedObject = null;
        this.name = name;
        this.persistent = persistent;
        this.changeListener = changeListener;
        this.flushListener = flushListener;
        this.data = new ChangeTrackingMap<String, Object>(new ConcurrentHashMap<String, Object>(16));
    }

    public void setMethodInvoker(IMethodInvoker methodInvoker) {
        this.methodInvoker = methodInvoker;
    }

    public final String getName() {
        return this.name;
    }

    public void connect() {
        // connect, sendMessage and sync only queue events, and nothing is sent until flush runs;
        // sync calls flush itself.
        enqueue(new SharedObjectMessage.SharedObjectEvent(1));
    }

    public void sendMessage(final String handler, final Object... args) {
        // The args array becomes the event value, and type 6 events are never merged in enqueue.
        enqueue(new SharedObjectMessage.SharedObjectEvent(6, handler, args));
    }

    public void sync() {
        enqueue(new SharedObjectMessage.SharedObjectEvent(2));
        flush();
    }

    public List<ISharedObject.Change> applyUpdates(final SharedObjectMessage syncMsg) {
        // Pending messages created after this call use the new version; a message already pending
        // keeps the version it was created with.
        this.version = syncMsg.version;
        List<ISharedObject.Change> result = new ArrayList<ISharedObject.Change>(syncMsg.events.size());
        for (Iterator<SharedObjectMessage.SharedObjectEvent> it = syncMsg.events.iterator(); it.hasNext();) {
            final SharedObjectMessage.SharedObjectEvent event = it.next();
            switch (event.type) {
            case 4:
                String key = event.key;
                Object oldValue = this.data.get(key);
                // The value is stored without queuing an event, so a remote change is not sent
                // back out.
                Object newValue = this.data.putSilently(key, event.value);
                result.add(new ISharedObject.Change(ISharedObject.Change.CHANGE, key, oldValue, newValue));
                break;
            case 5:
                // confirmation of a locally set value
                key = event.key;
                oldValue = this.data.get(key);
                newValue = this.data.restore(key);
                result.add(new ISharedObject.Change(ISharedObject.Change.CHANGE, key, oldValue, newValue));
                break;
            case 6:
                if (methodInvoker != null) {
                    // event.value must be an Object[] holding the call arguments.
                    methodInvoker.invoke(sharedObject.client(), event.key, null, (Object[]) event.value);
                }
                break;
            case 7:
                key = event.key;
                Object updValue = event.value;
                // A status event leaves the data untouched and reports its value as both old and
                // new.
                result.add(new ISharedObject.Change(ISharedObject.Change.STATUS, key, updValue, updValue));
                break;
            case 8:
                // A clear is reported to the listener, but the local data is not emptied here.
                result.add(new ISharedObject.Change(ISharedObject.Change.CLEAR));
                break;
            case 9:
                key = event.key;
                // The key is removed from the store directly; if it was missing, null is reported
                // as the old value.
                oldValue = this.data.removeSilently(key);
                result.add(new ISharedObject.Change(ISharedObject.Change.CHANGE, key, oldValue, null));
                break;
            case 11:
                result.add(new ISharedObject.Change(ISharedObject.Change.CONNECT));
                break;
            // Unknown types are ignored, though the version has already been updated.
            default:
                // nothing
            }
        }
        if (result != null) {
            // The listener receives the list even when it is empty.
            this.changeListener.onSync(result);
        }
        return result;
    }

    public Map<String, Object> getData() {
        return this.data;
    }

    public int getVersion() {
        return 0;
    }

    /**
     * Forces delivering all update changes to server.
     */
    public void flush() {
        SharedObjectMessage msg;
        // Taken under the lock that enqueue holds, so no event is added to a message on its way.
        synchronized (this) {
            if (this.pendingUpdate == null) {
                // nothing to do at this moment
                return;
            }
            msg = this.pendingUpdate;
            this.pendingUpdate = null;
        }
        // onFlush runs outside the lock, so other threads can enqueue into a new message while
        // this one is being delivered.
        this.flushListener.onFlush(msg);
    }

    /**
     * Creates the message on first use with the current version. An earlier change of the same
     * kind to the same property is dropped first, so a repeat is kept once, at the end; messages
     * (type 6) are all kept.
     */
    private synchronized void enqueue(SharedObjectMessage.SharedObjectEvent event) {
        if (this.pendingUpdate == null) {
            // The message is created on the first event after a flush, and it captures the version
            // and persistence at that moment.
            this.pendingUpdate = new SharedObjectMessage(this.name, this.version, this.persistent);
        }
        if (event.type != 6) {
            // Which earlier event counts as the same one depends on SharedObjectEvent.equals.
            this.pendingUpdate.events.remove(event);
        }
        this.pendingUpdate.events.add(event);
    }
}
