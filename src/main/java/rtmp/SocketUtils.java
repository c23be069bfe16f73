package rtmp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

/**
 * Static helpers for socket setup, teardown and option parsing. The private constructor keeps it
 * from being instantiated.
 */
public final class SocketUtils {

    /**
     * Returns a monotonic time in milliseconds.
     * 
     * @return the time in milliseconds
     */
    public static long nowMillis() {
        // nanoTime has an arbitrary origin, so only the difference between two results means
        // anything. Do not compare it with wall-clock time.
        final long nanos = System.nanoTime();
        // Integer division truncates: 2,999,999 ns gives 2 ms.
        final long millis = nanos / 1000000;
        return millis;
    }

    /**
     * Closes the socket, input stream, and output stream quietly, regardless of any
     * IO errors that may occur.
     * 
     * @param socket a socket to be closed
     * @param input an input stream to be closed
     * @param output an output stream to be closed
     */
    public static void closeQuietly(final Socket socket, final InputStream input, final OutputStream output) {
        // Closes input, then output, then socket. Each close has its own try, so one failure never
        // skips the rest. Null arguments are skipped, and every Exception, including runtime ones,
        // is swallowed.
        if (input != null) {
            try {
                input.close();
            } catch (final Exception e) {
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (final Exception e) {
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Returns the boolean value or the default boolean value for the given
     * {@link Object}.
     * <p>
     * 
     * @param obj a {@link Object} to be checked
     * @param default_value a default value
     * @return boolean value
     */
    public static boolean booleanOrDefault(final Object obj, final boolean default_value) {
        // Only an actual Boolean is used. Null or any other type, even the String "true", yields
        // the default.
        return obj == null ? default_value :
               obj instanceof Boolean ? ((Boolean)obj).booleanValue() :
               default_value;
    }

    /**
     * Returns the integer or the default integer for the given {@link Object}.
     * <p>
     * 
     * @param obj an {@link Object} to be checked
     * @param default_value a default value
     * @return an integer 
     */
    public static int intOrDefault(final Object obj, final int default_value) {
        // Only an Integer instance is used. A Long or Short falls back to the default even when
        // its value fits in an int.
        return obj == null ? default_value :
               obj instanceof Integer ? ((Integer)obj).intValue() :
               default_value;
    }

    /**
     * Returns the given object as a proxy or {@link Proxy#NO_PROXY}.
     * <p>
     * 
     * @param proxy an {@link Object} to be converted
     * @return a proxy or {@link Proxy#NO_PROXY}
     */
    public static Proxy proxyOrNoProxy(final Object proxy) {
        // Never returns null. A missing value or one of the wrong type both become NO_PROXY.
        return proxy == null ? Proxy.NO_PROXY :
               proxy instanceof Proxy ? (Proxy)proxy :
               Proxy.NO_PROXY;
    }

    /**
     * Returns the given object as a {@link SocketAddress} or {@code null}.
     * <p>
     * 
     * @param val an {@link Object} to be converted
     * @return a {@code SocketAddress} object or {@code null}
     */
    public static SocketAddress socketAddressOrNull(final Object val) {
        // A value of the wrong type is treated the same as a missing one.
        return val == null ? null :
               val instanceof SocketAddress ? (SocketAddress)val :
               null;
    }

    /**
     * Returns the given {@link Object} as {@link SSLContext} or {@code null}.
     * <p>
     * 
     * @param ssl_context an {@link Object} to be converted
     * @return a {@link SSLContext} object or {@code null}
     */
    public static SSLContext sslContextOrNull(final Object ssl_context) {
        return ssl_context == null ? null :
               ssl_context instanceof SSLContext ? (SSLContext)ssl_context :
               null;
    }

    /**
     * Returns the error message for host, port and exception.
     * <p>
     * 
     * @param host a host name
     * @param port a port number
     * @param ex an exception
     * @return the error message as string  
     */
    public static String connectFailedMessage(final String host, final int port, final Exception ex) {
        // With host "h", port 1935 and no exception: "Failed to connect to the 'h:1935'!". An
        // exception with a null message adds " (null)".
        return "Failed to connect to the '" + host + ":" + port + "'" +
        	   (ex == null ? "" : " (" + ex.getMessage() + ")") +
        	   "!";
    }

    /**
     * Returns the error message for timeout.
     * <p>
     * 
     * @param timeout a timeout value in milliseconds
     * @return error message
     */
    public static String inactivityTimeoutMessage(final int timeout) {
        // 5000 gives "Inactivity timeout (5000ms) is expired!".
        return "Inactivity timeout (" + timeout + "ms) is expired!";
    }

    private SocketUtils() {
    }

}
