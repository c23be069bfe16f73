/*
 * Opens an RTMP session through an RtmpClient and relays the client's events to this object's
 * listeners. Streams and shared objects use the same client. connect must run first: it parses the
 * URI, picks the port, chooses the connection factory by licence state, and creates the client and
 * its dispatcher thread. The licence flag and the scheduler are static, so every connection shares
 * them.
 */
package com.quanoria.uv.client.rtmp;

import com.quanoria.logger.ILogger;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;

import java.io.File;
import java.net.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import rtmp.BaseNetConnection;
import rtmp.ConnectionFactory;
import rtmp.DefaultConnectionFactory;
import rtmp.MediaHandler;
import rtmp.ProtocolGuard;
import rtmp.RtmpClient;
import rtmp.RtmpConnectionFactory;
import rtmp.SocketUtils;

/**
 * A connection to an RTMP server: rtmp, rtmpe, rtmps, rtmpt or rtmpte, by the scheme of the URI
 * given to {@link #connect(String, Object...)}. Without a licence key only plain RTMP is used, in
 * evaluation mode.
 */
public class NetConnection extends BaseNetConnection {

    /**
     * The order of the packed bytes in the licence messages.
     */
    private static final int[] MESSAGE_ORDER = { 5, 2, 7, 1, 0, 3, 6, 4 };

    /**
     * The product digit and major version that a licence key must name.
     */
    private static final int PRODUCT_ID = 1;
    /**
     * This version is passed with the product digit to the licence check.
     */
    private static final int PRODUCT_VERSION = 1;

    /**
     * This flag is static and volatile, so a key applied on one thread is seen by connects on any
     * other. Nothing here sets it back to false.
     */
    private static volatile boolean licensed = false;

    /**
     * Drives the transports of every connection.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, RtmpClient.newThreadFactory("scheduler"));

    /**
     * Checks a licence key; only a key that passes switches later connections to the full
     * connection factory.
     */
    static void applyKey(final byte[] key) {
        // If the check throws, the next line is skipped and the licence state is unchanged.
        ProtocolGuard.verifyHeader(key, PRODUCT_ID, PRODUCT_VERSION, MESSAGE_ORDER);
        licensed = true;
    }

    /**
     * This field is package-private so that NetStream and SharedObject can take the client. It
     * stays null until connect, and each connect replaces it.
     */
    RtmpClient rtmpClient = null;
    /**
     * A new single-thread dispatcher is created on every connect. The Listener shuts it down once
     * the client reports that it is closed.
     */
    private ExecutorService dispatcher = null;
    private boolean tls = false;
    /**
     * This field holds PROXY_TYPE_NONE until a connect decides otherwise.
     */
    private String proxyUsed = PROXY_TYPE_NONE;

    public NetConnection() {
        super();
    }

    public NetConnection(final Map<String, Object> configuration) {
        super(configuration);
    }

    /**
     * Connects to rtmp[e|s|t|te]://host[:port]/app[/instance]; without a port, rtmpt and rtmpte
     * use 80, rtmps 443, the others 1935. The outcome arrives as a NetConnection.Connect status.
     * A swfUrl setting naming a local file ("file:...") gives the swfHash and swfSize that answer
     * the server's SWF verification.
     */
    @Override
    public void connect(final String command, final Object... arguments) {
        // The base class handles the call first; the steps below build on its configuration.
        super.connect(command, arguments);
        final String swfUrl = (String) configuration().get(Configuration.SWF_URL);
        if (swfUrl.startsWith("file:")) {
            try {
                loadSwfInfo(configuration(), new File(URI.create(swfUrl)));
            } catch (final Exception e) {
                // A failure to read the SWF file is reported as an async error, and the connect
                // still goes ahead.
                fireAsyncError("loadSwfInfo", e);
            }
        }
        final URI uri = URI.create(command);
        final String protocol = uri.getScheme().toLowerCase();
        // Both rtmpt and rtmpte start with "rtmpt", so both are tunnelled.
        final boolean tunnel = protocol.startsWith("rtmpt");
        final int port = uri.getPort() > 0 ? uri.getPort() : tunnel ? 80 : "rtmps".equals(protocol) ? 443 : 1935;
        // The leading slash is dropped. For example, "/live/room1" becomes the app "live/room1".
        final String app = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();

        // The factory and the TLS and proxy checks work on this copy of the configuration.
        final Map<String, Object> parameters = new HashMap<String, Object>(configuration());
        // The licence state is read at each connect, so a key applied later affects only later
        // connects.
        final ConnectionFactory factory = licensed ? new RtmpConnectionFactory(scheduler) : new DefaultConnectionFactory(scheduler);
        dispatcher = Executors.newSingleThreadExecutor(RtmpClient.newThreadFactory("dispatcher"));
        rtmpClient = new RtmpClient();
        rtmpClient.setDispatcher(dispatcher);
        rtmpClient.setLogger((ILogger) configuration().get(Configuration.LOGGER));
        final rtmp.ConnectionParams connection = factory.createConnection(protocol, uri.getHost(), port, parameters);
        // TLS is reported only when a licence is applied, the scheme is rtmps, and the
        // configuration yields an SSL context.
        tls = licensed && "rtmps".equals(protocol) && SocketUtils.sslContextOrNull(parameters.get(Configuration.RTMPS_SSL_CONTEXT)) != null;
        // Without a proxy, the type is NONE. With a proxy, it is HTTP when the "useTunneling"
        // setting is Boolean.TRUE, and CONNECT otherwise.
        proxyUsed = SocketUtils.proxyOrNoProxy(parameters.get(Configuration.PROXY)).type() == Proxy.Type.DIRECT ? PROXY_TYPE_NONE
                : Boolean.TRUE.equals(parameters.get("useTunneling")) ? PROXY_TYPE_HTTP : PROXY_TYPE_CONNECT;
        rtmpClient.connect(this, connection, command, app, new Listener(), arguments);
    }

    public void call(final String command, final Responder responder, final Object... arguments) {
        // This needs connect to have run, since rtmpClient is only set there.
        rtmpClient.call(command, responder, arguments);
    }

    /**
     * Closes the connection; the listeners get NetConnection.Connect.Closed.
     */
    public void close() {
        // Before any connect this does nothing.
        if (rtmpClient != null) {
            rtmpClient.close(null);
        }
    }

    public boolean connected() {
        // This is false before connect, and again once the client leaves its connected state.
        return rtmpClient != null && rtmpClient.getState() == RtmpClient.STATE_CONNECTED;
    }

    public boolean usingTLS() {
        // The TLS flag from the last connect counts only while the connection is up.
        return connected() && tls;
    }

    public String connectedProxyType() {
        return proxyUsed;
    }

    /**
     * RTMP messages carry no AMF headers, so nothing is added.
     */
    public void addHeader(final String name, final boolean mustUnderstand, final Object value) {
    }

    public INetStream createNetStream() {
        return new NetStream(this);
    }

    public ISharedObject createSharedObject(final String name, final boolean isPersistent) {
        // The object is not tied to this connection until its own connect is called.
        return new SharedObject(name, isPersistent);
    }

    public ProtocolLayerInfo getInfo() {
        // This gives null before the first connect.
        return rtmpClient == null ? null : rtmpClient.getProtocolInfo();
    }

    public int getUploadBufferSize() {
        // Like the bandwidth setter below, this needs a client, so connect must come first.
        return rtmpClient.getUploadBufferSize();
    }

    public void setMaxUploadBandwidth(final int bandwidth) {
        rtmpClient.setMaxUploadBandwidth(bandwidth);
    }

    /**
     * Passes the client's connection events to the listeners; after the last one (the client is
     * closed), the dispatcher stops.
     */
    final class Listener extends MediaHandler.ListenerAdapter {
        @Override
        public void onNetStatus(final Map<String, Object> info) {
            fireNetStatus(info);
            // The status is delivered before the dispatcher stops, so listeners still receive the
            // closing event.
            if (rtmpClient.getState() == RtmpClient.STATE_CLOSED) {
                dispatcher.shutdown();
            }
        }

        @Override
        public void onIOError(final String message) {
            fireIOError(message);
        }

        @Override
        public void onSecurityError(final String message) {
            fireSecurityError(message);
        }

        @Override
        public void onAsyncError(final String message, final Exception e) {
            fireAsyncError(message, e);
        }
    }
}
