package com.quanoria.uv.client.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.uv.server.Red5Server;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetConnectionTest {

    static final class Events extends INetConnection.ListenerAdapter {
        final BlockingQueue<String> codes = new LinkedBlockingQueue<>();

        @Override
        public void onNetStatus(final INetConnection connection, final Map<String, Object> info) {
            codes.add(String.valueOf(info.get("code")));
        }

        @Override
        public void onIOError(final INetConnection connection, final String message) {
            codes.add("IOError " + message);
        }

        @Override
        public void onSecurityError(final INetConnection connection, final String message) {
            codes.add("SecurityError " + message);
        }

        String next() throws InterruptedException {
            return codes.poll(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void connectsAndCloses() throws Exception {
        final NetConnection connection = new NetConnection();
        final Events events = new Events();
        connection.addEventListener(events);
        connection.connect(Red5Server.url("rtmp", Red5Server.rtmpPort()));
        assertEquals(INetConnection.CONNECT_SUCCESS, events.next());
        connection.close();
        assertEquals(INetConnection.CONNECT_CLOSED, events.next());
    }
}
