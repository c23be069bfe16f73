package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;

import java.util.Map;

/**
 * A bidirectional connection between a client and a server.
 */
public interface INetConnection {

    /**
     * No proxy.
     */
    String PROXY_TYPE_NONE = "none";

    /**
     * HTTP proxy.
     */
    String PROXY_TYPE_HTTP = "HTTP";

    /**
     * TCP tunnelling proxy.
     */
    String PROXY_TYPE_CONNECT = "CONNECT";

    /**
     * Best available proxy type.
     */
    String PROXY_TYPE_BEST = "best";

    /**
     * A call failed.
     */
    String CALL_FAILED = "NetConnection.Call.Failed";

    /**
     * A call was made with a bad version.
     */
    String CALL_BADVERSION = "NetConnection.Call.BadVersion";

    /**
     * The application has been shut down.
     */
    String CONNECT_APPSHUTDOWN = "NetConnection.Connect.AppShutdown";

    /**
     * The connection was closed.
     */
    String CONNECT_CLOSED = "NetConnection.Connect.Closed";

    /**
     * Connection failed.
     */
    String CONNECT_FAILED = "NetConnection.Connect.Failed";

    /**
     * The connection attempt was rejected.
     */
    String CONNECT_REJECTED = "NetConnection.Connect.Rejected";

    /**
     * Connection succeeded.
     */
    String CONNECT_SUCCESS = "NetConnection.Connect.Success";

    /**
     * The application name specified during connection was not valid.
     */
    String CONNECT_INVALID_APPLICATION = "NetConnection.Connect.InvalidApp";

    /**
     * The connection was closed because of bandwidth usage.
     */
    String CONNECT_BANDWIDTH = "NetConnection.Connect.Bandwidth";

    /**
     * The connection timed out because of inactivity.
     */
    String CONNECT_INACTIVITY_TIMEOUT = "NetConnection.Connect.InactivityTimeout";

    /**
     * The default object encoding used by connections.
     */
    ObjectEncoding defaultObjectEncoding = ObjectEncoding.AMF3;

    /**
     * Returns the client object registered with this connection.
     * 
     * @return the client object registered with this connection.
     */
    Object client();

    /**
     * Registers a client object that is the recipient of callbacks to
     * client side methods the server may invoke.
     *
     * @param client    Client object that the server can invoke methods on.
     */
    void client(Object client);

    /**
     * Indicates whether the client is connected to a server.
     */
    boolean connected();

    /**
     * Returns the proxy type used by the current connection.
     *
     * @return the proxy type used by the current connection.
     */
    String connectedProxyType();

    /**
     * Returns the object encoding.
     *
     * @return the object encoding used for the connection.
     */
    ObjectEncoding objectEncoding();

    /**
     * Sets the object encoding of the connection.
     *
     * @param objectEncoding object encoding to be used.
     */
    void objectEncoding(ObjectEncoding objectEncoding);

    /**
     * Gets the proxy type.
     *
     * @return one of {@link #PROXY_TYPE_BEST},
     *         {@link #PROXY_TYPE_CONNECT}, {@link #PROXY_TYPE_HTTP} or
     *         {@link #PROXY_TYPE_NONE}.
     */
    String proxyType();

    /**
     * Sets the proxy type. For information on the currently connected proxy,
     * see {@link #connectedProxyType()}.
     *
     * @param proxyType one of {@link #PROXY_TYPE_BEST},
     *                  {@link #PROXY_TYPE_CONNECT}, {@link #PROXY_TYPE_HTTP} or
     *                  {@link #PROXY_TYPE_NONE}.
     */
    void proxyType(String proxyType);

    /**
     * Gets the URI of the connection.
     *
     * @return URI of the connection.
     */
    String uri();

    /**
     * Determine whether the connection to the remote host uses secure communication.
     */
    boolean usingTLS();

    /**
     * Adds a context header to the Action Message Format (AMF) packet structure.
     *
     * @param name          The name of the header.
     * @param mustUnderstand whether the header must be understood by the receiver.
     * @param value         The value of the header.
     */
    void addHeader(String name, boolean mustUnderstand, Object value);

    /**
     * Invokes a command or method on the server. This is analogous to
     * {@link INetStream#send(String, Object...)}.
     *
     * @param command   The name of the remote procedure that is to be called.
     * @param responder The object notified when the method returns a result or an error.
     * @param arguments Arguments passed to the remote procedure.
     */
    void call(String command, Responder responder, Object... arguments);

    /**
     * Connects to a specified application on the server.
     *
     * @param command   URL of the application.
     * @param arguments Optional arguments passed to the server.
     */
    void connect(String command, Object... arguments);

    /**
     * Closes the connection.
     */
    void close();

    /**
     * Adds an event listener to this connection.
     *
     * @param listener the listener to be added.
     */
    void addEventListener(IListener listener);

    /**
     * Removes an event listener from this connection.
     *
     * @param listener the listener to be removed.
     */
    void removeEventListener(IListener listener);

    /**
     * Creates a {@link INetStream} object using this connection.
     *
     * @return a new stream object using this connection.
     */
    INetStream createNetStream();

    /**
     * Creates a new shared object instance.
     *
     * @param name         Object name.
     * @param isPersistent Indicates whether the shared object is persistent.
     * @return a shared object instance.
     */
    ISharedObject createSharedObject(String name, boolean isPersistent);

    /**
     * Returns configuration key-value pairs for this connection.
     *
     * @return configuration.
     */
    Map<String, Object> configuration();

    /**
     * Configuration keys for {@link #configuration()}.
     */
    class Configuration {

        /**
         * Keys for the map returned by configuration(). Entries are found by the string value, not
         * the constant name, so changing a value leaves settings stored under the old text unread.
         */
        public static final String SOCKET_ENABLE_CONFIGURATION = "socketEnableConfiguration";
        /**
         * The SOCKET_ keys are named after the standard socket options TCP_NODELAY, SO_RCVBUF,
         * SO_SNDBUF and the IP traffic class.
         */
        public static final String SOCKET_TCP_NO_DELAY = "socketTcpNoDelay";
        public static final String SOCKET_SO_RCVBUF = "socketSoRcvBuf";
        public static final String SOCKET_SO_SNDBUF = "socketSoSndBuf";
        public static final String SOCKET_TRAFFIC_CLASS = "socketTrafficClass";
        public static final String IO_TIMEOUT = "IOTimeout";
        public static final String RECEIVE_BUFFER_SIZE = "rcvBufSize";
        public static final String SEND_BUFFER_SIZE = "sndBufSize";
        public static final String STREAM_BUFFER_SIZE = "streamBufSize";
        public static final String ENABLE_ACKNOWLEDGEMENT_EVENT_NOTIFICATION = "enableAcknowledgementEventNotification";
        public static final String ENABLE_INACTIVITY_TIMEOUT_EVENT_NOTIFICATION = "enableInactivityTimeoutEventNotification";
        public static final String ENABLE_MEDIA_STREAM_ABSOLUTE_TIMESTAMP = "enableMediaStreamAbsoluteTimestamp";
        public static final String HANDSHAKE_TIMEOUT = "handshakeTimeout";
        public static final String INACTIVITY_TIMEOUT = "inactivityTimeout";
        public static final String MAX_RTMP_PACKET_SIZE = "maxRtmpPacketSize";
        public static final String MAX_UPLOAD_BANDWIDTH = "maxUploadBandwidth";
        /**
         * RTMPS and RTMPT name the TLS and HTTP-tunnelled variants of RTMP; the keys below group
         * by those prefixes.
         */
        public static final String RTMPS_BASED_ON_RTMP = "rtmpsBasedOnRtmp";
        public static final String RTMPS_SSL_CONTEXT = "rtmpsSSLContext";
        public static final String RTMPT_ENABLE_FCS_IDENT = "rtmptEnableFcsIdent";
        public static final String RTMPT_PIPELINING = "rtmptPipelining";
        public static final String RTMPT_REUSE_SOCKET_CONNECTION = "rtmptReuseSocketConnection";
        public static final String RTMPT_USE_HTTP_URL_CONNECTION = "rtmptUseHttpUrlConnection";
        /**
         * This key is still defined so existing references compile, but each use draws a
         * deprecation warning.
         */
        @Deprecated
        public static final String RTMPT_WAIT_FOR_RESPONSE = "rtmptWaitForResponse";
        public static final String SET_FIRST_MEDIA_FRAME_RTIME_TO_ZERO = "setFirstMediaFrameRtimeToZero";
        /**
         * These are named after the RTMP window acknowledgement size and chunk size settings.
         */
        public static final String WINDOW_ACKNOWLEDGEMENT_SIZE = "windowAcknowledgementSize";
        public static final String CHUNK_SIZE = "chunkSize";
        /**
         * FPAD, PAGE_URL, SWF_URL, FLASH_VER, the two codec keys, VIDEO_FUNCTION and CAPABILITIES
         * use the same text as fields of the standard RTMP connect command object, so their
         * spelling and case matter.
         */
        public static final String FPAD = "fpad";
        public static final String PAGE_URL = "pageUrl";
        public static final String SWF_HASH = "swfHash";
        public static final String SWF_SIZE = "swfSize";
        public static final String SWF_URL = "swfUrl";
        public static final String FLASH_VER = "flashVer";
        public static final String VIDEO_CODECS = "videoCodecs";
        public static final String AUDIO_CODECS = "audioCodecs";
        public static final String VIDEO_FUNCTION = "videoFunction";
        public static final String CAPABILITIES = "capabilities";
        public static final String METHOD_INVOKER = "methodInvoker";
        public static final String OBJECT_CREATOR = "objectCreator";
        public static final String LOGGER = "logger";
        public static final String PROXY = "proxy";

        /**
         * Holder of the predefined configuration keys.
         */
        protected Configuration() {
        }
    }

    /**
     * Connection event listener.
     */
    public interface IListener {

        /**
         * Receives an exception during an asynchronous function execution.
         *
         * @param netConnection the NetConnection that triggered the event.
         * @param source        the internal function which caused the event.
         * @param error         the exception caught when the function was executed.
         */
        void onAsyncError(INetConnection netConnection, String source, Exception error);

        /**
         * Receives notification of input/output errors.
         *
         * @param netConnection the NetConnection that triggered the event.
         * @param message       a status description.
         */
        void onIOError(INetConnection netConnection, String message);

        /**
         * Receives notification of security errors.
         *
         * @param netConnection the NetConnection that triggered the event.
         * @param message       a status description.
         */
        void onSecurityError(INetConnection netConnection, String message);

        /**
         * Receives notification of a status or error.
         *
         * @param netConnection the NetConnection that triggered the event.
         * @param info          status information.
         */
        void onNetStatus(INetConnection netConnection, Map<String, Object> info);
    }


    /**
     * No-op listener for {@link IListener}.
     */
    public static class ListenerAdapter implements IListener {

        /**
         * Every callback is empty, so asynchronous, I/O and security errors passed to an adapter
         * are dropped unless a subclass overrides the matching method.
         */
        public void onAsyncError(final INetConnection netConnection, final String source, final Exception error) {}

        public void onIOError(final INetConnection netConnection, final String message) {}

        public void onSecurityError(final INetConnection netConnection, final String message) {}

        /**
         * Status maps are ignored as well; override this method to react to status reports.
         */
        public void onNetStatus(final INetConnection netConnection, final Map<String, Object> info) {}
    }

    /**
     * Returns information about the protocol layer of the connection.
     *
     * @return protocol layer information.
     */
    ProtocolLayerInfo getInfo();

    /**
     * Returns buffer size for outbound packets.
     *
     * @return buffer size for outbound packets.
     */
    int getUploadBufferSize();

    /**
     * Sets maximum upload bandwidth.
     *
     * @param bandwidth maximum upload bandwidth.
     */
    void setMaxUploadBandwidth(int bandwidth);
}
