/*
 * Wraps a shared object that works locally until connect ties it to a connection's RtmpClient.
 * From then on, reads, writes, sends and close all go through the client, while the server's
 * changes come back through the Listener. Before connect, data and setProperty use the base
 * class's local copy.
 */
package com.quanoria.uv.client.rtmp;

import java.util.List;
import java.util.Map;

import rtmp.MediaHandler;
import rtmp.RtmpClient;
import rtmp.SharedObjectBase;

/**
 * A remote shared object. Once connected, its data is the server's copy: setProperty asks the
 * server for a change, and the changes of every client arrive through onSync. Requests go out
 * with the connection's next write.
 */
public class SharedObject extends SharedObjectBase {
    /**
     * This stays null until connect. It decides whether the local or the server copy is used.
     */
    private RtmpClient client = null;

    public SharedObject(final String name, final boolean persistent) {
        super(name, persistent);
    }

    public void connect(final INetConnection connection, final String command) {
        // The connection must be this package's NetConnection and already connected, so that
        // rtmpClient is set.
        client = ((NetConnection) connection).rtmpClient;
        client.attachSharedObject(connection, this, command, new Listener());
    }

    @Override
    public Map<String, Object> data() {
        // Before connect, this returns the base class's local map. After connect, it returns the
        // client's copy.
        return client == null ? super.data() : client.getSharedData(this);
    }

    @Override
    public void setProperty(final String name, final Object value) {
        // Before connect, the change is made locally at once. After connect, it becomes a request
        // to the server, so data() may not show it until the server syncs it back.
        if (client == null) {
            super.setProperty(name, value);
        } else {
            client.setSharedProperty(this, name, value);
        }
    }

    public void setDirty(final String name) {
        // Sending the current value again marks the property as changed. A name with no value
        // sends null.
        setProperty(name, data().get(name));
    }

    public int size() {
        // The size follows the same source as data(), local or server.
        return data().size();
    }

    public void send(final String handlerName, final Object... arguments) {
        // This needs connect first, because client is null until then.
        client.sendShared(this, handlerName, arguments);
    }

    /**
     * Pending changes already go out with the connection's next write.
     */
    public void flush(final int minimumDelay) {
    }

    /**
     * Releases the object on the server and stops following it.
     */
    public void close() {
        // Before connect, closing does nothing.
        if (client != null) {
            client.closeShared(this);
        }
    }

    final class Listener extends MediaHandler.ListenerAdapter {
        @Override
        public void onSync(final List<Change> changes) {
            // Changes from the server, including this client's own accepted changes, reach the
            // listeners here.
            fireSync(changes);
        }

        @Override
        public void onNetStatus(final Map<String, Object> info) {
            fireNetStatus(info);
        }

        @Override
        public void onAsyncError(final String message, final Exception e) {
            fireAsyncError(message, e);
        }
    }
}
