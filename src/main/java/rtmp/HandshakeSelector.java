package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Handshake selection.
 */
public final class HandshakeSelector {

	/** 
	 * Attempts handshake per configuration.
	 * 
	 * @param enabled
	 *            will perform the handshake if enabled
	 * @param encrypted
	 *            uses the key based version of handshake
	 * @param in
	 *            socket
	 * @param out
	 *            socket
	 * @param timeoutMs
	 *            timeout in milliseconds
	 * @param fpadParams
	 *            handshake parameters
	 * @throws IOException
	 */
	public static RtmpPacket performSelected(boolean enabled, boolean encrypted, InputStream in, OutputStream out, int timeoutMs, Map<String, Object> fpadParams) throws IOException {
		// When disabled, no bytes are exchanged and null is returned.
		return enabled ? Handshake.performHandshake(encrypted, in, out, timeoutMs, fpadParams) : null;	
	}

	/** Default constructor. */
	private HandshakeSelector() {
		// not implemented
	}

}
