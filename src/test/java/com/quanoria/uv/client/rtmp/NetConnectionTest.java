/*
 * Integration tests of NetConnection against the test server: connecting and closing, rejected and
 * unreachable connections, calls in both directions, and a rejected licence key that leaves
 * evaluation mode in place.
 */
package com.quanoria.uv.client.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.annotation.PrivateMethod;
import com.quanoria.uv.server.Red5Server;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NetConnectionTest {

    /**
     * The client object the server calls.
     */
    public static final class Client {
        /**
         * Queue of the outcomes the server reports back through onCallChecked.
         */
        final Events events = new Events();

        public String greet(final String name) {
            return "hello " + name;
        }

        /**
         * Marked so the server's call to it is refused; the test expects false and a null result.
         */
        @PrivateMethod
        public String secret(final String name) {
            return "secret " + name;
        }

        public void onCallChecked(final String method, final Boolean ok, final Object result) {
            events.queue.add(Arrays.asList(method, ok, result));
        }
    }

    @Test
    void connectsAndCloses() throws Exception {
        final Events events = new Events();
        final NetConnection connection = Events.connect(null, events);
        // connected() is already true, since Events.connect returns only after CONNECT_SUCCESS.
        assertTrue(connection.connected());
        assertEquals(Red5Server.url("rtmp", Red5Server.rtmpPort()), connection.uri());
        connection.close();
        // next() is used rather than await(), so any other event before CONNECT_CLOSED fails the
        // test.
        assertEquals(INetConnection.CONNECT_CLOSED, events.next());
        assertFalse(connection.connected());
    }

    @Test
    void reportsRejectedAndFailedConnections() throws Exception {
        final Events rejected = new Events();
        final NetConnection connection = new NetConnection();
        connection.addEventListener(rejected);
        // The extra argument "reject" is what makes the test server refuse this connect.
        connection.connect(Red5Server.url("rtmp", Red5Server.rtmpPort()), "reject");
        assertEquals(INetConnection.CONNECT_REJECTED, rejected.await(INetConnection.CONNECT_REJECTED));
        assertFalse(connection.connected());

        final int closedPort;
        // Port 0 asks the system for a free port, which the try block releases at once, so nothing
        // is listening there when the client connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final Events failed = new Events();
        final NetConnection unreachable = new NetConnection();
        unreachable.addEventListener(failed);
        unreachable.connect("rtmp://127.0.0.1:" + closedPort + "/app");
        assertEquals(INetConnection.CONNECT_FAILED, failed.await(INetConnection.CONNECT_FAILED));
    }

    @Test
    void callsServerMethods() throws Exception {
        final Events events = new Events();
        final NetConnection connection = Events.connect(null, events);
        connection.call("describe", events, "x", 21);
        // describe replies with the string, a colon and the number doubled as a double: 21 gives
        // "x:42.0".
        assertEquals("x:42.0", events.next());
        connection.call("fail", events, "on purpose");
        // A failed call comes through onStatus, so the whole status map is queued and the code is
        // read from it.
        assertEquals(INetConnection.CALL_FAILED, ((Map<?, ?>) events.next()).get("code"));
        connection.close();
    }

    @Test
    void serverCallsClientMethodsButNotPrivateOnes() throws Exception {
        final Client client = new Client();
        final NetConnection connection = Events.connect(null, new Events());
        connection.client(client);
        // No responder is passed; the outcome comes back to the client object instead.
        connection.call("callClient", null, "greet", "bob");
        assertEquals(Arrays.asList("greet", true, "hello bob"), client.events.next());
        connection.call("callClient", null, "secret", "bob");
        assertEquals(Arrays.asList("secret", false, null), client.events.next());
        connection.close();
    }

    @Test
    void refusesABadLicenceKeyAndStaysInEvaluationMode() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> License.setKey("0123-4567-89ab-cdef-0123-4567"));
        // rtmpt to the RTMP port only connects because evaluation mode speaks plain RTMP.
        final Events events = new Events();
        final NetConnection connection = new NetConnection();
        connection.addEventListener(events);
        connection.connect(Red5Server.url("rtmpt", Red5Server.rtmpPort()));
        assertEquals(INetConnection.CONNECT_SUCCESS, events.await(INetConnection.CONNECT_SUCCESS));
        // No proxy type is reported despite the rtmpt scheme.
        assertEquals(INetConnection.PROXY_TYPE_NONE, connection.connectedProxyType());
        connection.close();
    }
}
