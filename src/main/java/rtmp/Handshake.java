package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.util.Map;

/**
 * Class responsible for performing the RTMP handshake.
 * 
 */
public final class Handshake {
	
    /** RTMP key */
    public static final byte[] serverKey = DigestFactory.expandKey(DigestFactory.PRIMARY_KEY);

    /**
     * Performs the handshake: writes the version byte and a signed block, reads the peer's response and answers it.
     * 
     * encrypted = true generates a key pair and derives the RTMPE ciphers from the exchange.
     *
     * encrypted = false uses the regular handshake.
     *
     * @param encrypted
     *            use the key based handshake
     * @param in
     *            connection
     * @param out
     *            connection
     * @param timeoutMs
     *            timeout in milliseconds
     * @param fpadParams
     *            handshake parameters
     * @return an RtmpPacket that contains what was read and received
     */
    public static RtmpPacket performHandshake(boolean encrypted, InputStream in, OutputStream out, int timeoutMs,
            Map<String, Object> fpadParams) throws IOException {
			// Given params are resolved against the defaults {10, 1, 53, 64}, and localSchema is the
			// schema offset DigestFactory derives from them.
			int[] version = DigestFactory.resolveParams(fpadParams, new int[]{10, 1, 53, 64});
			int localSchema = DigestFactory.schemaOffset(version);
			try {
				final KeyPair localKeys = encrypted ? DigestFactory.generateKeyPair() : null;
				final RtmpPacket result = new RtmpPacket(System.currentTimeMillis(), DigestFactory.randomBytes(1537));
				// The first byte is the version sent to the peer: 6 for the key based handshake, 3
				// otherwise.
				result.data[0] = encrypted ? (byte) 6 : (byte) 3;
				// compute the digest data
				DigestFactory.fillSchema(result.data, 1, version);
				// The public key is embedded before the digest, so the digest covers it.
				final byte[] clientPublicKey = encrypted ? DigestFactory.embedPublicKey(localKeys, result.data, 1,
						DigestFactory.publicKeyAt(result.data, 1, localSchema)) : null;
				final int hashOffset = DigestFactory.computeOffset(result.data, 1, localSchema);
				DigestFactory.embedDigest(DigestFactory.PRIMARY_KEY, result.data, 1, hashOffset);
				// write out 1536 bytes + 1 for header
				out.write(result.data);
				out.flush();
				// read and save the peer's response
				result.headerData = HandshakeIO.readBlock(in, 3073,
						timeoutMs);
				result.headerTimestamp = System.currentTimeMillis();
				// If neither schema's digest matches, -1 comes back and schema 1 is assumed, so
				// the handshake goes on instead of failing.
				int schema = findDigestSchema(result.headerData, 1);
				if (schema < 1) {
					schema = 1;
				}
				if (encrypted) {
					final byte[] serverPublicKey = DigestFactory.extractPublicKey(result.headerData, 1,
							DigestFactory.publicKeyAt(result.headerData, 1, schema));
					DigestFactory.applyCiphers(result, DigestFactory.sharedSecret(localKeys, serverPublicKey),
							serverPublicKey, clientPublicKey);
				}
				result.swfVerification = DigestFactory.buildSwfVerification(fpadParams, result.headerData);
				result.bodyData = DigestFactory.randomBytesFrom(1536, 0);
				result.bodyTimestamp = System.currentTimeMillis();
				// peer versions 0 and 1 get their block echoed, others a block signed with a digest
				switch (result.headerData[5]) {
					case 0:
					case 1:
						// The 1536 bytes of the peer block from index 1 replace the random body
						// whole.
						System.arraycopy(result.headerData, 1, result.bodyData, 0, result.bodyData.length);
						break;
					default:
						// The key is an HMAC under serverKey of the 32 bytes at the peer's digest
						// position. The body's first 1504 bytes, all but the last 32, are then
						// signed, and the digest fills those last 32.
						final byte[] signature = DigestFactory.hmac(serverKey, result.headerData, 1 + DigestFactory.computeOffset(result.headerData, 1, schema), 32);
						final byte[] digest = DigestFactory.hmac(signature, result.bodyData, 0, 1504);
						System.arraycopy(digest, 0, result.bodyData, result.bodyData.length - 32, 32);
                    	break;
					}
					out.write(result.bodyData, 0, result.bodyData.length);
					out.flush();
					return result;
			} catch (Exception e) {
				// Any exception during the exchange reaches the caller as a handshake failure.
				DigestFactory.throwHandshakeFailure(e);
			}
			return null;
	}

	/**
	 * Finds the schema whose digest matches the handshake block.
	 * 
	 * @param handshake
	 *            chunk block
	 * @param position
	 *            pos
	 * @return the matching schema (1 or 2), or -1 if none matches
	 */
    public static int findDigestSchema(byte[] handshake, int position) {
		// Schemas 1 and 2 are tried in order. The first whose stored bytes equal an HMAC under
		// SECONDARY_KEY wins.
		for (int schema = 1; schema < 3; schema++) {
			final int localOffset = DigestFactory.computeOffset(handshake, position, schema);
			// use the secondary key to perform the digest
			final byte[] digest = DigestFactory.hmacOf(DigestFactory.SECONDARY_KEY, handshake, position, localOffset);
			// check for equality
			boolean matches = true;
			for (int i = 0; i < digest.length; i++) {
				if (digest[i] != handshake[position + localOffset + i]) {
					// if a difference at all exists, set to false and break
					matches = false;
					break;
				}
			}
			if (matches) {
				return schema;
			}
		}
		return -1;
	}

	/** Default constructor. */
	private Handshake() {
		// not used
	}

}
