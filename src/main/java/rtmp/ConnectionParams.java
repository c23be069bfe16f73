package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * <p>
 * Connection parameters and channel used by protocol connections.
 * The {@link ConnectionParams.ConnectionListener} receives connection, data and error events.
 * 
 */
public interface ConnectionParams {

    /**
     * Callbacks for transport-level events, kept separate from the protocol-level
     * ProtocolListener.
     */
    public interface ConnectionListener {
        
        /**
         * The byte count comes as a separate argument, not from the stream itself.
         */
        void onData(final InputStream input, final int length);
        
        void onConnected();
        
        void onError(final String error);
        
    }

    /**
     * Empty implementations, so a subclass overrides only the events it handles.
     */
    public class ConnectionListenerAdapter implements ConnectionListener {

        @Override
        public void onConnected() {
        }

        @Override
        public void onData(final InputStream input, final int length) {
        }
        
        @Override
        public void onError(final String error) {
        }
        
    }

    /**
     * Option names for the untyped parameter map. Lookups use the string values, so changing a
     * value breaks any caller that passes the literal string.
     */
    public final class ConnectionOptionKeys {

        public static final String SOCKET_ENABLE_CONFIGURATION = "socketEnableConfiguration";  // whether or not to configure the socket
        public static final String SOCKET_BIND_ADDRESS = "socketBindAddress";                  // a socket bind address
        public static final String SOCKET_SO_RCV_BUF = "socketSoRcvBuf";                       // a TCP receive buffer size
        public static final String SOCKET_SO_SND_BUF = "socketSoSndBuf";                       // a TCP send buffer size
        public static final String SOCKET_TCP_NO_DELAY = "socketTcpNoDelay";                   // the setting of TCP no delay
        public static final String SOCKET_TRAFFIC_CLASS = "socketTrafficClass";                // a traffic class
        /**
         * This value is capitalised differently from the other camelCase keys. Map lookups are
         * case-sensitive, so it must match exactly.
         */
        public static final String IO_TIMEOUT = "IOTimeout";                                   // inactivity timeout in milliseconds
        public static final String MAX_UPLOAD_BANDWIDTH = "maxUploadBandwidth";                // max upload bandwidth
        	
        public static final String PROXY = "proxy";                                            // a proxy
        public static final String RTMPS_BASED_ON_RTMP = "rtmpsBasedOnRtmp";                  // whether rtmps is based on rtmp
        public static final String RTMPS_SSL_CONTEXT = "rtmpsSSLContext";                      // an SSL context used with rtmps
    
        // RTMPT
        public static final String RTMPT_ENABLE_FCS_IDENT = "rtmptEnableFcsIdent";            // whether or not to send FCS ident
        public static final String RTMPT_REUSE_SOCKET_CONNECTION = "rtmptReuseSocketConnection"; // whether or not to reuse socket connection
        public static final String RTMPT_USE_HTTP_URL_CONNECTION = "rtmptUseHttpUrlConnection";   // whether or not to use HttpURLConnection
        public static final String RTMPT_PIPELINING = "rtmptPipelining";                          // rtmpt pipelining flag
        public static final String USE_TUNNELING = "useTunneling";                                // whether or not to use tunneling
    
        // RTMPE
        public static final String USE_ENCRYPTION = "__use_encryption__";                // whether to use rtmp-encryption
        /**
         * The encryption keys use a double-underscore form, not camelCase. Match them character
         * for character.
         */
        public static final String ENCRYPTION_IN = "__encryption_in__";                  // input encryption
        public static final String ENCRYPTION_OUT = "__encryption_out__";                // output encryption
        
        /**
         * Constants only; never instantiated.
         */
        private ConnectionOptionKeys() {
        }

    }

    // accessors
    String getHost();

    String getProtocol();

    int getPort();

    String getPath();

    int getTimeout();
    
    BandwidthMonitor getState();

    Map<String, Object> getParameters();
    
    // methods
    void setListener(ConnectionListener listener) throws IOException;

    /**
     * close declares no IOException, unlike the stream accessors below.
     */
    void close();

    InputStream getInputStream() throws IOException;
    
    OutputStream getOutputStream() throws IOException;

    void flush2();
    
}
