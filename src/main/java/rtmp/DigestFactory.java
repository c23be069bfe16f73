/*
 * Builds and reads the keyed parts of an RTMP handshake block and sets up the RTMPE ciphers. It
 * finds the 32-byte digest slot and the 128-byte Diffie-Hellman key slot by adding four offset
 * bytes, computes HMAC-SHA256 over the block minus the digest slot, and derives RC4 ciphers from a
 * shared secret. The methods chain together: resolveParams gives the version, schemaOffset picks
 * the schema, and computeOffset and publicKeyAt give the slots that embedDigest and embedPublicKey
 * fill. sharedSecret then feeds applyCiphers. Offsets are relative to position, and 1536 bytes
 * must follow it. No state is kept.
 */
package rtmp;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * The keys and digests of the RTMP handshake (HMAC-SHA256 through Hmac and Sha256), the
 * Diffie-Hellman exchange and RC4 keys of RTMPE, and the SWF verification reply. Offsets are
 * counted from the start of a 1536-byte block. Schema 1 keeps the digest offset in bytes 8-11 and
 * the key offset in bytes 1532-1535; schema 2 keeps them in bytes 772-775 and 768-771.
 */
public final class DigestFactory extends RandomBytes {

    /** The client key of the handshake digest. */
    public static final byte[] PRIMARY_KEY = "Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII);

    /** The server key of the handshake digest. */
    public static final byte[] SECONDARY_KEY = "Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII);

    /** The key of the SWF hash. */
    public static final byte[] SWF_HASH = PRIMARY_KEY;

    /**
     * The 32 bytes that expandKey appends after a key. Any change alters every digest keyed with
     * an expanded key.
     */
    private static final byte[] KEY_TAIL = {
        (byte) 0xD4, (byte) 0xB9, (byte) 0xAF, (byte) 0x30, (byte) 0xFA, (byte) 0x18, (byte) 0xB2, (byte) 0xD4,
        (byte) 0x7D, (byte) 0x57, (byte) 0xFB, (byte) 0xAB, (byte) 0x02, (byte) 0xD6, (byte) 0x37, (byte) 0x79,
        (byte) 0x0E, (byte) 0xB3, (byte) 0x53, (byte) 0x2F, (byte) 0x43, (byte) 0xE7, (byte) 0x25, (byte) 0xA3,
        (byte) 0x9A, (byte) 0xCA, (byte) 0x97, (byte) 0x20, (byte) 0xD6, (byte) 0x9B, (byte) 0x7F, (byte) 0x9D };

    /** The 1024-bit MODP group of RFC 2409 (second Oakley group), generator 2. */
    private static final DHParameterSpec DH_GROUP = new DHParameterSpec(new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16), BigInteger.valueOf(2));

    /**
     * The key followed by the 32 constant bytes of the full handshake keys.
     */
    public static byte[] expandKey(final byte[] key) {
        // copyOf leaves zeroed room after the key, which the tail then fills. For example, a
        // 30-byte key gives 62 bytes, with the tail at indices 30 to 61.
        final byte[] expanded = Arrays.copyOf(key, key.length + KEY_TAIL.length);
        System.arraycopy(KEY_TAIL, 0, expanded, key.length, KEY_TAIL.length);
        return expanded;
    }

    /**
     * An HMAC-SHA256 keyed with the given key, ready for data.
     */
    public static Hmac create(final byte[] key) {
        // The key goes in through update before any data, so only bytes passed later to writeBytes
        // are authenticated.
        final Hmac hmac = new Hmac(new Sha256());
        hmac.update(key);
        return hmac;
    }

    /**
     * A one-shot HMAC of data[offset, offset + length). Callers use all 32 bytes of the result
     * (embedDigest, the SWF reply) or only the first 16 (the RC4 keys in rc4).
     */
    public static byte[] hmac(final byte[] key, final byte[] data, final int offset, final int length) {
        final Hmac hmac = create(key);
        hmac.writeBytes(data, offset, length);
        return hmac.getBytes();
    }

    /**
     * The four numbers of the flashVer setting ("WIN 10,1,53,64"), each missing one from the
     * defaults.
     */
    public static int[] resolveParams(final Map<String, Object> params, final int[] defaults) {
        // Works on a clone so the caller's defaults array is never changed.
        final int[] version = defaults.clone();
        final Object flashVer = params == null ? null : params.get("flashVer");
        if (flashVer instanceof String) {
            // Keeps the text after the first space. With no space, indexOf gives -1 and the whole
            // string is split. For example, "WIN 10,1,53,64" becomes [10, 1, 53, 64].
            final String[] parts = ((String) flashVer).substring(((String) flashVer).indexOf(' ') + 1).split(",");
            // A shorter list leaves the remaining defaults in place, and extra parts are ignored.
            for (int i = 0; i < Math.min(parts.length, version.length); i++) {
                // The current default is passed as the fallback for a part that will not parse.
                version[i] = NumberParser.parseIntOr(parts[i].trim(), version[i]);
            }
        }
        return version;
    }

    /**
     * Players from version 10 on sign with schema 2, older ones with schema 1.
     */
    public static int schemaOffset(final int[] version) {
        // Reads only the first number: 9 gives schema 1 and 10 gives schema 2.
        return version[0] >= 10 ? 2 : 1;
    }

    /**
     * Writes the time (0) and the player version into the first eight bytes of the block.
     */
    public static void fillSchema(final byte[] block, final int position, final int[] version) {
        // Only the low 8 bits of each version number are stored. For example, 53 stays 53, but 300
        // becomes 44. The version array must hold at least four entries.
        HandshakeIO.writeInt32(block, position, 0);
        for (int i = 0; i < 4; i++) {
            block[position + 4 + i] = (byte) version[i];
        }
    }

    /**
     * The offset of the 32-byte digest in the block, for the schema.
     */
    public static int computeOffset(final byte[] block, final int position, final int schema) {
        final int base = schema == 1 ? 8 : 772;
        // The sum is 0 to 1020. Taking it modulo 728 and adding base + 4 puts the slot at 12 to
        // 739 for schema 1, or 776 to 1503 for schema 2, so the 32 digest bytes never pass byte
        // 1535. For example, offset bytes 1, 2, 3, 4 under schema 2 give 10 + 776 = 786.
        return sum(block, position + base) % 728 + base + 4;
    }

    /**
     * The offset of the 128-byte Diffie-Hellman public key in the block, for the schema.
     */
    public static int publicKeyAt(final byte[] block, final int position, final int schema) {
        // The ranges keep the 128-byte key clear of the four offset bytes. Schema 1 gives 772 to
        // 1403, ending at most at 1531, before bytes 1532-1535. Schema 2 gives 8 to 639, ending at
        // most at 767, before bytes 768-771.
        return schema == 1 ? sum(block, position + 1532) % 632 + 772 : sum(block, position + 768) % 632 + 8;
    }

    /**
     * The HMAC of the block without the 32 digest bytes at the offset.
     */
    public static byte[] hmacOf(final byte[] key, final byte[] block, final int position, final int offset) {
        final Hmac hmac = create(key);
        // Skips the digest slot so the result does not depend on what is stored there. At offset
        // 786 it hashes 786 bytes, then the 718 bytes that follow the slot, 1504 in all.
        hmac.writeBytes(block, position, offset);
        hmac.writeBytes(block, position + offset + 32, 1536 - offset - 32);
        return hmac.getBytes();
    }

    public static void embedDigest(final byte[] key, final byte[] block, final int position, final int offset) {
        // The digest covers every other byte of the block, so this must run after the schema bytes
        // and the public key are written. Any later change invalidates it.
        System.arraycopy(hmacOf(key, block, position, offset), 0, block, position + offset, 32);
    }

    /**
     * The 128 bytes at the offset: the peer's public key.
     */
    public static byte[] extractPublicKey(final byte[] block, final int position, final int offset) {
        // A copy, so later changes to the block do not affect the returned key.
        return Arrays.copyOfRange(block, position + offset, position + offset + 128);
    }

    public static KeyPair generateKeyPair() throws Exception {
        // A new random pair on the fixed 1024-bit group for every call.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(DH_GROUP);
        return generator.generateKeyPair();
    }

    /**
     * Writes the public key of the pair into the block at the offset and returns it.
     */
    public static byte[] embedPublicKey(final KeyPair keys, final byte[] block, final int position, final int offset) {
        // toBytes fixes the length at 128, so exactly the 128-byte slot is filled. Call this
        // before embedDigest.
        final byte[] publicKey = toBytes(((DHPublicKey) keys.getPublic()).getY());
        System.arraycopy(publicKey, 0, block, position + offset, publicKey.length);
        return publicKey;
    }

    public static byte[] sharedSecret(final KeyPair keys, final byte[] peerPublicKey) throws Exception {
        final KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(keys.getPrivate());
        // The peer's bytes are read as an unsigned big-endian number and paired with the same
        // prime and generator as the local key.
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(
                new DHPublicKeySpec(new BigInteger(1, peerPublicKey), DH_GROUP.getP(), DH_GROUP.getG())), true);
        // Passing through toBytes makes the secret always 128 bytes, whatever length
        // generateSecret returned.
        return toBytes(new BigInteger(1, agreement.generateSecret()));
    }

    /**
     * Sets the RC4 ciphers of the packet: outgoing bytes under the first 16 bytes of the HMAC of
     * the server's public key, incoming under that of the client's, the secret being the key; the
     * first 1536 bytes of each keystream are skipped.
     */
    public static void applyCiphers(final RtmpPacket packet, final byte[] secret, final byte[] serverPublicKey, final byte[] clientPublicKey) {
        // The server's public key keys the outgoing stream and the client's keys the incoming one.
        // Swapping the arguments would give each direction the other's keystream.
        packet.outChunkStream = rc4(hmac(secret, serverPublicKey, 0, serverPublicKey.length));
        packet.inChunkStream = rc4(hmac(secret, clientPublicKey, 0, clientPublicKey.length));
    }

    /**
     * The SWF verification reply: 1, 1, the SWF size twice, and the HMAC of the SWF hash keyed
     * with the last 32 bytes of the server's block; null when no SWF was loaded.
     */
    public static byte[] buildSwfVerification(final Map<String, Object> params, final byte[] serverBlock) {
        final Object hash = params == null ? null : params.get("swfHash");
        final Object size = params == null ? null : params.get("swfSize");
        // Both entries must exist with exactly these types; a size stored as a Long also yields
        // null.
        if (!(hash instanceof byte[]) || !(size instanceof Integer)) {
            return null;
        }
        // 42 bytes are 2 marker bytes, two 4-byte sizes and a 32-byte digest.
        final byte[] reply = new byte[42];
        reply[0] = 1;
        reply[1] = 1;
        HandshakeIO.writeInt32(reply, 2, (Integer) size);
        HandshakeIO.writeInt32(reply, 6, (Integer) size);
        // serverBlock has one leading byte before the 1536-byte block, so the last 32 bytes of the
        // block are indices 1505 to 1536.
        final byte[] digest = hmac(Arrays.copyOfRange(serverBlock, 1 + 1536 - 32, 1 + 1536), (byte[]) hash, 0, ((byte[]) hash).length);
        System.arraycopy(digest, 0, reply, 10, 32);
        return reply;
    }

    private static Rc4 rc4(final byte[] key) {
        // Only the first 16 bytes of the HMAC become the RC4 key.
        final Rc4 rc4 = Rc4.create(key, 0, 16);
        final byte[] skipped = new byte[1536];
        // Encrypting 1536 throwaway bytes advances the keystream, so the first real byte uses
        // keystream position 1536.
        rc4.encrypt(skipped, 0, skipped, 0, skipped.length);
        return rc4;
    }

    private static int sum(final byte[] block, final int offset) {
        // Each byte is masked to 0-255, so the sum ranges from 0 to 1020. For example, FF FF FF FF
        // gives 1020.
        return (block[offset] & 0xFF) + (block[offset + 1] & 0xFF) + (block[offset + 2] & 0xFF) + (block[offset + 3] & 0xFF);
    }

    /**
     * The number as exactly 128 unsigned big-endian bytes.
     */
    private static byte[] toBytes(final BigInteger value) {
        // toByteArray can add a leading sign byte; a 1024-bit value with its top bit set comes
        // back as 129 bytes.
        final byte[] bytes = value.toByteArray();
        final byte[] result = new byte[128];
        final int length = Math.min(bytes.length, 128);
        // Keeps the last 128 bytes and left-pads shorter values with zeros. For example, a
        // 127-byte value lands at indices 1 to 127, with result[0] = 0.
        System.arraycopy(bytes, bytes.length - length, result, 128 - length, length);
        return result;
    }

    /**
     * Only static members, so no instances are made.
     */
    private DigestFactory() {
    }
}
