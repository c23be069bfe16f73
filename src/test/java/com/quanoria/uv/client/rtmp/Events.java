/*
 * Test listener that puts connection status codes, errors, call results and statuses onto one
 * blocking queue, which the test thread drains with next() or await().
 */
package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.Responder;
import com.quanoria.uv.server.Red5Server;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Collects what a connection, stream, shared object or call reports, for a test to wait on.
 */
public class Events extends INetConnection.ListenerAdapter implements Responder {
    /**
     * Unbounded and thread-safe, so callbacks never block when they add.
     */
    public final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    @Override
    public void onNetStatus(final INetConnection connection, final Map<String, Object> info) {
        // Only the code string is queued here, while onStatus queues the whole map, so a call
        // failure arrives as a map.
        queue.add(info.get("code"));
    }

    @Override
    public void onIOError(final INetConnection connection, final String message) {
        queue.add("IOError");
    }

    @Override
    public void onSecurityError(final INetConnection connection, final String message) {
        queue.add("SecurityError");
    }

    public void onResult(final Object result) {
        queue.add(result);
    }

    public void onStatus(final Map<String, Object> status) {
        queue.add(status);
    }

    public Object next() throws InterruptedException {
        // Returns null when 15 s pass with no event.
        return queue.poll(15, TimeUnit.SECONDS);
    }

    /**
     * Waits for the code, skipping other events; null when it does not come.
     */
    public Object await(final Object expected) throws InterruptedException {
        // The 15 s limit applies per event, so a steady flow of other events can keep this waiting
        // longer; skipped events are gone from the queue.
        for (Object event = next(); event != null; event = next()) {
            if (expected.equals(event)) {
                return event;
            }
        }
        return null;
    }

    /**
     * A connection to the test server's application, connected.
     */
    public static NetConnection connect(final Map<String, Object> configuration, final Events events, final Object... arguments) throws InterruptedException {
        final NetConnection connection = configuration == null ? new NetConnection() : new NetConnection(configuration);
        connection.addEventListener(events);
        connection.connect(Red5Server.url("rtmp", Red5Server.rtmpPort()), arguments);
        // A rejection or failure does not end the wait early; the wait times out and this throws.
        if (events.await(INetConnection.CONNECT_SUCCESS) == null) {
            throw new AssertionError("not connected");
        }
        return connection;
    }
}
