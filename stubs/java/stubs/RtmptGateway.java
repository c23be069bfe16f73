/*
 * Stand-in for an RTMPTE server (a test fixture, not library code). Red5's HTTP tunnel does not
 * carry RTMPE, so this gateway tunnels the RTMPT requests of each session to Red5's RTMP port,
 * where Red5 performs the encrypted handshake and the RC4 itself. It answers /open, /send, /idle
 * and /close as an RTMPT server does: a session id, then the bytes Red5 has sent so far behind
 * the one-byte poll interval.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RtmptGateway {
    private final HttpServer server;
    private final Map<String, Socket> sessions = new ConcurrentHashMap<>();

    /**
     * Listens on a free port of 127.0.0.1 and tunnels to the RTMP server at 127.0.0.1:rtmpPort.
     */
    public RtmptGateway(final int rtmpPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, rtmpPort);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange, final int rtmpPort) throws IOException {
        final String[] path = exchange.getRequestURI().getPath().split("/");
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if ("open".equals(path[1])) {
            final String id = Long.toHexString(System.nanoTime());
            sessions.put(id, new Socket("127.0.0.1", rtmpPort));
            reply.write((id + "\n").getBytes());
        } else {
            final Socket socket = sessions.get(path[2]);
            if ("close".equals(path[1])) {
                sessions.remove(path[2]).close();
                reply.write(0);
            } else {
                if ("send".equals(path[1])) {
                    socket.getOutputStream().write(body);
                    socket.getOutputStream().flush();
                }
                // The poll-interval byte is always 1 here, whereas an RTMPT server such as Red5
                // raises it while polls keep returning no data, so clients that back off on that
                // byte keep polling at the shortest interval.
                reply.write(1);
                final InputStream in = socket.getInputStream();
                final byte[] buffer = new byte[8192];
                for (int n = Math.min(in.available(), buffer.length); n > 0; n = Math.min(in.available(), buffer.length)) {
                    reply.write(buffer, 0, in.read(buffer, 0, n));
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-fcs");
        exchange.sendResponseHeaders(200, reply.size());
        try (OutputStream out = exchange.getResponseBody()) {
            reply.writeTo(out);
        }
    }
}
