/*
 * Checks how BaseNetConnection.checkConfiguration fills defaults and replaces values of the wrong
 * type. It also runs a live connection against the test server to cover larger chunk sizes,
 * traffic statistics and inactivity reports.
 */
package com.quanoria.uv.client.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.invoker.support.MethodInvoker;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import rtmp.BaseNetConnection;

class ConfigurationTest {

    @Test
    void fillsDefaultsAndReplacesWrongTypes() {
        final MethodInvoker invoker = new MethodInvoker();
        final Map<String, Object> given = new HashMap<>();
        // Given as a String, so the Integer check fails and the default of 128 takes its place.
        given.put(INetConnection.Configuration.CHUNK_SIZE, "4096");
        given.put(INetConnection.Configuration.INACTIVITY_TIMEOUT, 5);
        given.put(INetConnection.Configuration.METHOD_INVOKER, invoker);
        given.put(INetConnection.Configuration.LOGGER, "not a logger");

        final Map<String, Object> checked = BaseNetConnection.checkConfiguration(given);
        assertEquals(128, checked.get(INetConnection.Configuration.CHUNK_SIZE));
        assertEquals(5, checked.get(INetConnection.Configuration.INACTIVITY_TIMEOUT));
        assertEquals(131072, checked.get(INetConnection.Configuration.WINDOW_ACKNOWLEDGEMENT_SIZE));
        assertEquals(-1, checked.get(INetConnection.Configuration.MAX_UPLOAD_BANDWIDTH));
        assertEquals("WIN 10,1,53,64", checked.get(INetConnection.Configuration.FLASH_VER));
        // An invoker of the right type is kept as the very same object.
        assertSame(invoker, checked.get(INetConnection.Configuration.METHOD_INVOKER));
        // A String under LOGGER is not a logger, so some ILogger replaces it; which one is not
        // checked.
        assertTrue(checked.get(INetConnection.Configuration.LOGGER) instanceof com.quanoria.logger.ILogger);
        assertEquals("4096", given.get(INetConnection.Configuration.CHUNK_SIZE), "the caller's map is not changed");
    }

    @Test
    void largerChunksGoBothWaysAndCountInTheStatistics() throws Exception {
        final Map<String, Object> configuration = new HashMap<>();
        configuration.put(INetConnection.Configuration.CHUNK_SIZE, 4096);
        final Events events = new Events();
        final NetConnection connection = Events.connect(configuration, events);
        // 3000 characters exceed the default 128 but fit in one 4096 chunk each way; describe
        // echoes the name with the number doubled, so 1 gives ":2.0".
        final String name = "n".repeat(3000);
        connection.call("describe", events, name, 1);
        assertEquals(name + ":2.0", events.next());

        final ProtocolLayerInfo info = connection.getInfo();
        // The long name travelled in both directions, so both byte counts pass 3000.
        assertTrue(info.readBytes > 3000 && info.writtenBytes > 3000, info.toString());
        assertTrue(info.readPackets > 0 && info.writtenPackets > 0, info.toString());
        connection.close();
    }

    @Test
    void reportsInactivity() throws Exception {
        final Map<String, Object> configuration = new HashMap<>();
        configuration.put(INetConnection.Configuration.INACTIVITY_TIMEOUT, 1);
        final Events events = new Events();
        final NetConnection connection = Events.connect(configuration, events);
        // await skips any other events and waits for the inactivity code, each wait lasting up to
        // 15 s.
        assertEquals(INetConnection.CONNECT_INACTIVITY_TIMEOUT, events.await(INetConnection.CONNECT_INACTIVITY_TIMEOUT));
        connection.close();
    }
}
