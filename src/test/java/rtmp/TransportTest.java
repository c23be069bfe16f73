package rtmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quanoria.logger.support.Loggers;
import com.quanoria.uv.Responder;
import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.NetConnection;
import com.quanoria.uv.server.Red5Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import stubs.RtmptGateway;

/**
 * Each transport, through the project's full connection factory (no licence key is involved),
 * carries the connect and a call with its result.
 */
class TransportTest {
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    /**
     * Connects as NetConnection does, but with RtmpConnectionFactory, then calls the server.
     */
    static void connectAndCall(final String protocol, final int port, final Map<String, Object> settings) throws Exception {
        connectAndCall(protocol, port, settings, protocol);
    }

    /**
     * Connects as NetConnection does, but with RtmpConnectionFactory, then calls the server with
     * the name.
     */
    static void connectAndCall(final String protocol, final int port, final Map<String, Object> settings, final String name) throws Exception {
        BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        RtmpClient connected = connect(protocol, port, settings, queue);
        Object code = queue.poll(20, TimeUnit.SECONDS);
        if (code == null && protocol.endsWith("e")) {
            // Red5 writes its RTMPE public key left-aligned when the key's first byte is 0 (one
            // handshake in 256), and then neither side can read the other: one more try.
            connected.close(null);
            queue = new LinkedBlockingQueue<>();
            connected = connect(protocol, port, settings, queue);
            code = queue.poll(20, TimeUnit.SECONDS);
        }
        assertEquals(INetConnection.CONNECT_SUCCESS, code, protocol);
        final BlockingQueue<Object> events = queue;
        final RtmpClient client = connected;
        client.call("describe", new Responder() {
            public void onResult(final Object result) {
                events.add(result);
            }

            public void onStatus(final Map<String, Object> status) {
                events.add(status);
            }
        }, name, 2);
        assertEquals(name + ":4.0", events.poll(20, TimeUnit.SECONDS), protocol);
        client.close(null);
        assertEquals(INetConnection.CONNECT_CLOSED, events.poll(20, TimeUnit.SECONDS), protocol);
    }

    /**
     * Connects as NetConnection does, but with RtmpConnectionFactory; the status codes go to the
     * queue.
     */
    private static RtmpClient connect(final String protocol, final int port, final Map<String, Object> settings, final BlockingQueue<Object> events)
            throws Exception {
        final NetConnection configuration = new NetConnection(settings);
        final Map<String, Object> parameters = new HashMap<>(configuration.configuration());
        final RtmpClient client = new RtmpClient();
        client.setDispatcher(Executors.newSingleThreadExecutor());
        client.setLogger(Loggers.createSoLogger(3, protocol));
        client.connect(configuration, new RtmpConnectionFactory(scheduler).createConnection(protocol, Red5Server.HOST, port, parameters),
                Red5Server.url(protocol, port), "app", new MediaHandler.ListenerAdapter() {
                    @Override
                    public void onNetStatus(final Map<String, Object> info) {
                        events.add(info.get("code"));
                    }
                });
        return client;
    }

    @Test
    void encrypted() throws Exception {
        connectAndCall("rtmpe", Red5Server.rtmpPort(), null);
    }

    @Test
    void overTls() throws Exception {
        final KeyStore keystore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(Red5Server.keystore())) {
            keystore.load(in, Red5Server.KEYSTORE_PASSWORD.toCharArray());
        }
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keystore);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        final Map<String, Object> settings = new HashMap<>();
        settings.put(INetConnection.Configuration.RTMPS_SSL_CONTEXT, tls);
        // A call larger than one TLS record.
        connectAndCall("rtmps", Red5Server.rtmpsPort(), settings, "s".repeat(40000));

        // The TLS socket in server mode, over an accepted socket, sends more than a record at once.
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keystore, Red5Server.KEYSTORE_PASSWORD.toCharArray());
        final SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(keys.getKeyManagers(), null, null);
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName(Red5Server.HOST));
                SSLSocket client = (SSLSocket) tls.getSocketFactory().createSocket(Red5Server.HOST, listener.getLocalPort())) {
            client.setSoTimeout(5000);
            final Future<SslSocket> accepted = scheduler.submit(() -> new SslSocket(listener.accept(), serverTls.createSSLEngine()));
            client.startHandshake();
            final SslSocket server = accepted.get(10, TimeUnit.SECONDS);
            final byte[] sent = DigestFactory.randomBytes(40000);
            server.getOutputStream().write(sent);
            server.getOutputStream().flush();
            assertArrayEquals(sent, client.getInputStream().readNBytes(sent.length));
            server.close();
        }
    }

    /**
     * A tunnel server of the test's own, whose reply to the session opening comes in two pieces.
     */
    @Test
    void readsATunnelReplyThatComesInPieces() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName(Red5Server.HOST))) {
            final Future<String> idle = scheduler.submit(() -> {
                try (Socket socket = listener.accept()) {
                    final OutputStream out = socket.getOutputStream();
                    request(socket.getInputStream());
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nsess".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(200);
                    out.write("ion1\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    final String line = request(socket.getInputStream());
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n\u0001".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    return line;
                }
            });
            final RtmptConnection tunnel = new RtmptConnection(scheduler, BaseNetConnection.createDefaultConfiguration(), null, Red5Server.HOST,
                    listener.getLocalPort());
            tunnel.setListener(new ConnectionParams.ConnectionListener() {
                public void onData(final InputStream input, final int length) {
                }

                public void onConnected() {
                }

                public void onError(final String error) {
                }
            });
            assertEquals("POST /idle/session1/0 HTTP/1.1", idle.get(10, TimeUnit.SECONDS));
        }
    }

    /**
     * Reads an HTTP request whole and returns its first line.
     */
    private static String request(final InputStream in) throws IOException {
        String first = null;
        int length = 0;
        for (final StringBuilder line = new StringBuilder(); ; line.setLength(0)) {
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b != '\r') {
                    line.append((char) b);
                }
            }
            if (line.length() == 0) {
                in.readNBytes(length);
                return first;
            }
            first = first == null ? line.toString() : first;
            if (line.toString().startsWith("Content-Length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
    }

    @Test
    void aRefusedConnectLeavesNoSocket() throws Exception {
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final SocketTransport transport = new SocketTransport(scheduler, BaseNetConnection.createDefaultConfiguration(), Red5Server.HOST, port,
                new BandwidthCounter());
        assertThrows(IOException.class, () -> transport.connect(null));
        assertFalse(transport.isConnected());
    }

    @Test
    void tunnelled() throws Exception {
        connectAndCall("rtmpt", Red5Server.rtmptPort(), null);
    }

    /**
     * Red5 carries no RTMPE in its HTTP tunnel, so the stand-in gateway tunnels to its RTMP port.
     */
    @Test
    void tunnelledAndEncrypted() throws Exception {
        final RtmptGateway gateway = new RtmptGateway(Red5Server.rtmpPort());
        try {
            connectAndCall("rtmpte", gateway.port(), null);
        } finally {
            gateway.stop();
        }
    }

    /**
     * Through tinyproxy, over sockets of the tunnel's own (one a request: tinyproxy keeps no
     * connection alive) and over HttpURLConnection.
     */
    @Test
    void tunnelledThroughAProxy() throws Exception {
        final File config = File.createTempFile("tinyproxy", ".conf");
        final int proxyPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            proxyPort = socket.getLocalPort();
        }
        Files.writeString(config.toPath(), "Port " + proxyPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\nTimeout 60\nLogLevel Error\n");
        final Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.getPath()).inheritIO().start();
        try {
            for (int i = 0; i < 100 && !isOpen(proxyPort); i++) {
                Thread.sleep(50);
            }
            final Map<String, Object> settings = new HashMap<>();
            settings.put(INetConnection.Configuration.PROXY, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Red5Server.HOST, proxyPort)));
            settings.put(INetConnection.Configuration.RTMPT_REUSE_SOCKET_CONNECTION, false);
            connectAndCall("rtmpt", Red5Server.rtmptPort(), settings);
            settings.put(INetConnection.Configuration.RTMPT_USE_HTTP_URL_CONNECTION, true);
            connectAndCall("rtmpt", Red5Server.rtmptPort(), settings);
        } finally {
            proxy.destroy();
        }
    }

    private static boolean isOpen(final int port) {
        try (Socket socket = new Socket(Red5Server.HOST, port)) {
            return true;
        } catch (final IOException e) {
            return false;
        }
    }
}
