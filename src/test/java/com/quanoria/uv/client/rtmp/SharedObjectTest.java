/*
 * Runs two RTMP clients against the test server and checks shared objects between them. In the
 * first test, one non-persistent object is opened on both connections, and a property set, sent
 * messages and a clear must reach the other side. In the second test, a persistent object is
 * closed and then reopened on a new connection to show that its data survives. Changes turns each
 * sync change into one line in its own Events queue. Each test then blocks on await for the exact
 * line it expects, so every assertion also waits for that server round trip.
 */
package com.quanoria.uv.client.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quanoria.uv.server.Red5Server;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SharedObjectTest {

    /**
     * Passes each change of a shared object to the queue as "code attribute old new".
     */
    static final class Changes extends ISharedObject.ListenerAdapter {
        /**
         * Each Changes owns its own Events, so the lines from the two connections never mix.
         */
        final Events events = new Events();

        @Override
        public void onSync(final ISharedObject sharedObject, final List<ISharedObject.Change> changes) {
            for (final ISharedObject.Change change : changes) {
                // The values are joined by string concatenation, so an absent old or new value
                // prints as null; setting color to red for the first time gives "2 color null
                // red".
                events.queue.add(change.code + " " + change.attribute + " " + change.oldValue + " " + change.newValue);
            }
        }
    }

    /**
     * The client object of a shared object.
     */
    public static final class Client {
        final Events events = new Events();

        public void onMessage(final String text) {
            events.queue.add(text);
        }
    }

    /**
     * Adds the listener before connect so the first sync is not missed. It returns only after that
     * sync's line, code 0 with null attribute and values, has arrived, so later property changes
     * start from a connected object.
     */
    static ISharedObject open(final NetConnection connection, final String name, final boolean persistent, final Changes changes) throws Exception {
        final ISharedObject sharedObject = connection.createSharedObject(name, persistent);
        sharedObject.addEventListener(changes);
        sharedObject.connect(connection, Red5Server.url("rtmp", Red5Server.rtmpPort()));
        assertEquals("0 null null null", changes.events.await("0 null null null"));
        return sharedObject;
    }

    @Test
    void twoClientsShareChangesMessagesAndClears() throws Exception {
        final NetConnection first = Events.connect(null, new Events());
        final NetConnection second = Events.connect(null, new Events());
        final Changes firstChanges = new Changes();
        final Changes secondChanges = new Changes();
        final ISharedObject one = open(first, "board", false, firstChanges);
        final ISharedObject other = open(second, "board", false, secondChanges);
        final Client client = new Client();
        // Handler calls made with send on the other object arrive here by method name, as
        // onMessage.
        other.client(client);

        one.setProperty("color", "red");
        assertEquals("2 color null red", secondChanges.events.await("2 color null red"));
        // Once the sync line has been seen, data() already holds the new value.
        assertEquals("red", other.data().get("color"));

        // Two messages to one handler, and a property of its name, queued for one flush.
        one.send("onMessage", "hello");
        one.send("onMessage", "world");
        one.setProperty("onMessage", "name");
        // next takes the queued texts in turn, so the two messages are checked in the order they
        // were sent.
        assertEquals("hello", client.events.next());
        assertEquals("world", client.events.next());
        assertEquals("2 onMessage null name", secondChanges.events.await("2 onMessage null name"));

        one.clear();
        // The clear reports the removed property with its old value and a null new value, both to
        // the side that cleared and to the other side.
        assertEquals("2 color red null", firstChanges.events.await("2 color red null"));
        assertEquals("2 color red null", secondChanges.events.await("2 color red null"));
        assertNull(other.data().get("color"));
        one.close();
        other.close();
        first.close();
        second.close();
    }

    @Test
    void aPersistentObjectKeepsItsData() throws Exception {
        final NetConnection first = Events.connect(null, new Events());
        final Changes changes = new Changes();
        final ISharedObject settings = open(first, "settings", true, changes);
        settings.setProperty("volume", 7);
        assertEquals("2 volume null 7", changes.events.await("2 volume null 7"));
        // The object and its connection are both closed before reopening, so the value can only
        // come from what the server kept.
        settings.close();
        first.close();

        final NetConnection again = Events.connect(null, new Events());
        final ISharedObject reopened = open(again, "settings", true, new Changes());
        final Map<String, Object> data = reopened.data();
        // The value is read through Number, because the stored 7 may come back as a numeric type
        // other than Integer.
        assertEquals(7, ((Number) data.get("volume")).intValue());
        again.close();
    }
}
