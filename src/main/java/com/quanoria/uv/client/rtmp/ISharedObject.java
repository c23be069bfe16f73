package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.ObjectEncoding;

import java.util.List;
import java.util.Map;

/**
 * A shared object.
 */
public interface ISharedObject {

    /**
     * Default object encoding (AMF) used by shared objects.
     */
    ObjectEncoding defaultObjectEncoding = ObjectEncoding.AMF0;

    /**
     * Returns the name of this object.
     */
    String getName();

    /**
     * Determines whether this shared object is persistent.
     */
    boolean isPersistent();

    /**
     * Returns a reference to a client object associated with this
     * shared object.
     *
     * @return a reference to a client object associated with this
     *         shared object.
     */
    Object client();

    /**
     * Associates a client object with this shared object.
     *
     * @param client a reference to a client object.
     */
    void client(Object client);

    /**
     * Returns a map containing attribute-value pairs
     * for this shared object.
     *
     * @return a map containing attribute-value pairs
     *         for this shared object.
     */
    Map<String, Object> data();

    /**
     * Sets the update frame rate of this shared object.
     *
     * @param updatesPerSecond the update frame rate.
     */
    void fps(int updatesPerSecond);

    /**
     * Returns the update frame rate of this shared object.
     *
     * @return the update frame rate.
     */
    int fps();

    /**
     * Returns the object encoding (AMF version) for this shared object.
     *
     * @return the object encoding used for this shared object.
     */
    ObjectEncoding objectEncoding();

    /**
     * Sets the object encoding (AMF version) for this shared object.
     *
     * @param objectEncoding object encoding to be used.
     */
    void objectEncoding(ObjectEncoding objectEncoding);

    /**
     * Determines the number of properties within this shared object.
     *
     * @return the number of properties within this shared object.
     */
    int size();

    /**
     * Deletes all properties from this shared object.
     */
    void clear();

    /**
     * Closes this shared object.
     */
    void close();

    /**
     * Connects this shared object using the specified connection.
     *
     * @param connection connection.
     * @param command    connection parameter.
     */
    void connect(INetConnection connection, String command);

    /**
     * Forwards the changes made to the shared object to the server.
     *
     * @param minimumDelay minimum delay before the changes are sent.
     */
    void flush(int minimumDelay);

    /**
     * Invokes a named handler on all clients connected to this shared object.
     *
     * @param handlerName   the name of the handler.
     * @param arguments     the handler arguments.
     */
    void send(String handlerName, Object... arguments);

    /**
     * Marks a property as changed without changing its value.
     *
     * @param propertyName the name of the property that has changed.
     */
    void setDirty(String propertyName);

    /**
     * Modifies a property of this shared object.
     *
     * @param propertyName name of the property.
     * @param value        value the property will be assigned to.
     */
    void setProperty(String propertyName, Object value);

    /**
     * Adds an event listener to this shared object.
     *
     * @param listener the listener to be added.
     */
    void addEventListener(IListener listener);

    /**
     * Removes an event listener from this shared object.
     *
     * @param listener the listener to be removed.
     */
    void removeEventListener(IListener listener);

    /**
     * The listener interface for receiving shared object events, registered by
     * using the {@link ISharedObject#addEventListener(IListener)} method.
     */
    public interface IListener {

        /**
         * Receives an exception during an asynchronous function execution.
         *
         * @param sharedObject  the shared object instance that triggered the event.
         * @param source        the internal function which caused the event.
         * @param error         the exception caught when the function was executed.
         */
        void onAsyncError(ISharedObject sharedObject, String source, Exception error);

        /**
         * Receives notification of a status or error.
         *
         * @param sharedObject shared object instance.
         * @param info         status information.
         */
        void onNetStatus(ISharedObject sharedObject, Map<String, Object> info);

        /**
         * Dispatched when the data of a shared object is synchronized.
         *
         * @param sharedObject shared object instance.
         * @param changes      a list of {@link Change}s
         */
        void onSync(ISharedObject sharedObject, List<Change> changes);
    }

    /**
     * Represents a change in a shared object
     * @see IListener#onSync(ISharedObject, java.util.List)
     */
    public final class Change {

        /**
         * Clear change code.
         */
        public static final int CLEAR = 1;
        /**
         * Property change code.
         */
        public static final int CHANGE = 2;
        /**
         * Status change code.
         */
        public static final int STATUS = 3;
        /**
         * Connect change code.
         */
        public static final int CONNECT = 0;
        /**
         * Change code.
         */
        public final int code;
        /**
         * Name of the attribute.
         */
        public final String attribute;
        /**
         * Old value.
         */
        public final Object oldValue;
        /**
         * New value.
         */
        public final Object newValue;

        /**
         * Creates a new instance.
         */
        public Change(final int code, final String attributeName, final Object oldValue, final Object newValue) {
            // The code is not checked against CONNECT (0), CLEAR (1), CHANGE (2) or STATUS (3);
            // any int is stored, and the attribute and both values may be null.
            this.code = code;
            this.attribute = attributeName;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        /**
         * Creates a new instance without attribute and values.
         */
        public Change(final int code) {
            // Leaves attribute, oldValue and newValue null, so an onSync handler must check them
            // before use on changes built this way.
            this.code = code;
            this.attribute = null;
            this.oldValue = null;
            this.newValue = null;
        }

        @Override
        public String toString() {
            // Fields are joined with commas and nulls print as "null". new Change(1) shows
            // "ISharedObject.Change [1,null,null,null]", and new Change(2, "x", 1, 2) shows
            // "ISharedObject.Change [2,x,1,2]".
            return "ISharedObject.Change [" + this.code + "," + this.attribute + "," + this.oldValue + "," + this.newValue + "]";
        }
    }

    /**
     * No-op listener for {@link IListener}.
     */
    public static class ListenerAdapter implements IListener {

        /**
         * The callbacks are empty. Errors, status reports and sync change lists are dropped unless
         * the matching method is overridden.
         */
        public void onAsyncError(final ISharedObject sharedObject, final String source, final Exception error) {}

        public void onNetStatus(final ISharedObject sharedObject, final Map<String, Object> info) {}

        public void onSync(ISharedObject sharedObject, final List<Change> changes) {}
    }
}
