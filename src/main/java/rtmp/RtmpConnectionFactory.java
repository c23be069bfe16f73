/*
 * Picks a connection class from the protocol name and the config map, writing tunneling and
 * encryption flags into the caller's map before constructing it. Protocol names are compared
 * case-insensitively. Any name that doesn't match, including null, falls through to a plain
 * RtmpConnector with tunneling off. Because of the puts, the map must be non-null and mutable.
 */
package rtmp;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;

/**
 * Creates RTMP connection layers with registered parameters
 *
 */
public final class RtmpConnectionFactory implements ConnectionFactory {

	/**
	 * Shared executor
	 */
	private final ScheduledExecutorService executor;

	/**
	 * Creates factory with the provided shared executor.
	 * 
	 * @param executor
	 *            shared executor service
	 */
	public RtmpConnectionFactory(final ScheduledExecutorService executor) {
		this.executor = executor;
	}

	public ConnectionParams createConnection(String protocol, String host, int port, final Map<String, Object> parameters) {
		final SSLContext sslContext = getRtmpsSslContext(parameters);
		// Check if SSLContext is defined and change protocol
		if ("rtmps".equalsIgnoreCase(protocol) && sslContext == null) {
			System.err.println(RtmpClient.getClientName()
					+ " parameter 'INetConnection.Configuration.RTMPS_SSL_CONTEXT' is not defined for RTMPS! RTMP protocol is selected instead!");
			protocol = "rtmp";
		}

		if ("rtmpt".equalsIgnoreCase(protocol)) {
			parameters.put("useTunneling", true);
			// rtmptUseHttpUrlConnection defaults to false, which selects RtmptConnection.
			return  !useHttpUrlConnection(parameters) ?  
					new RtmptConnection(executor, parameters, null, host, port) : 
					new HttpUrlRtmptConnection(executor, parameters, false, host, port);
		}
		if ("rtmps".equalsIgnoreCase(protocol)) {
			// rtmpsBasedOnRtmp defaults to true, which gives a socket connector over a new
			// SSLEngine; false gives the tunnel connection built with the SSL context.
			return  isRtmpsBasedOnRtmp(parameters) ? 
					new RtmpConnector(executor, parameters, sslContext.createSSLEngine(), host, port) 
					: new RtmptConnection(executor, parameters, sslContext, host, port);
		}
		if ("rtmpe".equalsIgnoreCase(protocol)) {
			// Encrypt outcoming packages
			parameters.put("__use_encryption__", true);
			// Use plain RTMP connection without tunneling
			parameters.put("useTunneling", false);
			// rtmpe keeps plain socket framing and only adds the encryption flag.
			return new RtmpConnector(executor, parameters, host, port);
		}
		if ("rtmpte".equalsIgnoreCase(protocol)) {
			// Encrypt outcoming packages
			parameters.put("__use_encryption__", true);
			// Use Tunnel
			parameters.put("useTunneling", true);
			return  !useHttpUrlConnection(parameters) ? 
					(new RtmptConnection(executor, parameters, null, host, port)) : 
					new HttpUrlRtmptConnection(executor, parameters, false, host, port);
		}
		// Use plain RTMP connection
		parameters.put("useTunneling", false);
		// This is reached for "rtmp", for unknown names and for a downgraded rtmps.
		return new RtmpConnector(executor, parameters, host, port);
	}
	
	private static boolean useHttpUrlConnection(final Map<String, Object> parameters) {
		return SocketUtils.booleanOrDefault(parameters.get("rtmptUseHttpUrlConnection"), false);
	}
	
	private static boolean isRtmpsBasedOnRtmp(final Map<String, Object> parameters) {
		return SocketUtils.booleanOrDefault(parameters.get("rtmpsBasedOnRtmp"), true);
	}
	
	private static SSLContext getRtmpsSslContext(final Map<String, Object> parameters) {
		return SocketUtils.sslContextOrNull(parameters.get("rtmpsSSLContext"));
	}
}
