/*
 * Tests the handshake digests and SWF verification against the test Red5 server and the JDK's
 * HmacSHA256. One test completes a real handshake and checks that the server's digest is found,
 * then that flipping one bit of it is detected. Another checks that the project's Hmac still gives
 * the JDK result when its input is split across getNext. The last builds a plain SWF and a
 * zlib-compressed one and checks the hash and size read from each. It then checks the reply's
 * layout, and that Red5 receives that reply after asking for it with ping 26.
 */
package rtmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.client.rtmp.Events;
import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.NetConnection;
import com.quanoria.uv.server.Red5Server;
import com.quanoria.uv.server.TestApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class HandshakeTest {

    /**
     * The JDK's HMAC serves as the reference the project's digests are compared against.
     */
    private static byte[] hmac(final byte[] key, final byte[] data) throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    @Test
    void verifiesTheServersDigestAndRefusesACorruptedOne() throws Exception {
        // Asking for the port also starts the shared server on first use.
        try (Socket socket = new Socket(Red5Server.HOST, Red5Server.rtmpPort())) {
            final RtmpPacket packet = Handshake.performHandshake(false, socket.getInputStream(), socket.getOutputStream(), 5000,
                    BaseNetConnection.createDefaultConfiguration());
            final int schema = Handshake.findDigestSchema(packet.headerData, 1);
            // Either schema is accepted; the test only requires that one of the two validates.
            assertTrue(schema == 1 || schema == 2, "schema " + schema);
            // The digest's offset is relative to the block that starts at index 1, so 1 is added.
            // XOR with 1 flips its lowest bit.
            packet.headerData[1 + DigestFactory.computeOffset(packet.headerData, 1, schema)] ^= 1;
            // After that single flipped bit neither schema validates, which findDigestSchema
            // reports as -1.
            assertEquals(-1, Handshake.findDigestSchema(packet.headerData, 1));
        }
    }

    @Test
    void theHmacKeepsWhatWasWrittenWhenItGoesOn() throws Exception {
        final byte[] key = DigestFactory.randomBytes(30);
        final byte[] data = DigestFactory.randomBytes(100);
        final Hmac mac = new Hmac(new Sha256());
        mac.initKey(key, 0, key.length);
        mac.writeBytes(data, 0, 40);
        // The first 40 bytes go into mac and the remaining 60 go through getNext. The result must
        // equal a one-shot HMAC of all 100 bytes.
        mac.getNext().writeBytes(data, 40, 60);
        assertArrayEquals(hmac(key, data), mac.getBytes());
    }

    @Test
    void answersSwfVerificationFromPlainAndCompressedFiles() throws Exception {
        final byte[] swf = new byte[3000];
        Arrays.fill(swf, (byte) 7);
        System.arraycopy(new byte[] { 'F', 'W', 'S', 10, (byte) 0xB8, 0x0B, 0, 0 }, 0, swf, 0, 8); // 3000, little-endian
        final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // The compressed form keeps bytes 1 to 7 after a leading 'C' and deflates only the body
        // after byte 8. DeflaterOutputStream writes the zlib format.
        compressed.write('C');
        compressed.write(swf, 1, 7);
        try (DeflaterOutputStream zip = new DeflaterOutputStream(compressed)) {
            zip.write(swf, 8, swf.length - 8);
        }
        final File plainFile = File.createTempFile("plain", ".swf");
        final File compressedFile = File.createTempFile("compressed", ".swf");
        Files.write(plainFile.toPath(), swf);
        Files.write(compressedFile.toPath(), compressed.toByteArray());

        // Both files must yield this hash and the size 3000, so the compressed file has to be
        // inflated back to the plain bytes before hashing.
        final byte[] hash = hmac(DigestFactory.PRIMARY_KEY, swf);
        for (final File file : new File[] { plainFile, compressedFile }) {
            final Map<String, Object> info = new HashMap<>();
            BaseNetConnection.loadSwfInfo(info, file);
            assertArrayEquals(hash, (byte[]) info.get("swfHash"), file.getName());
            assertEquals(3000, info.get("swfSize"), file.getName());
        }

        // The reply signs the hash with the last 32 bytes of the server's block.
        final Map<String, Object> info = new HashMap<>();
        info.put("swfHash", hash);
        info.put("swfSize", 3000);
        // 3073 is 1 + 2 × 1536, so the range from 1505 to 1537 is the final 32 bytes of the 1536
        // bytes after the leading byte.
        final byte[] serverBlock = DigestFactory.randomBytes(3073);
        final byte[] reply = DigestFactory.buildSwfVerification(info, serverBlock);
        // Bytes 10 to 41 of the reply hold that HMAC of the hash, 32 bytes long, the size of an
        // SHA-256 output.
        assertArrayEquals(hmac(Arrays.copyOfRange(serverBlock, 1505, 1537), hash), Arrays.copyOfRange(reply, 10, 42));

        // The server's ping 26 gets that reply back.
        final Map<String, Object> settings = new HashMap<>();
        settings.put(INetConnection.Configuration.SWF_URL, compressedFile.toURI().toString());
        final NetConnection connection = Events.connect(settings, new Events());
        // The queue is cleared first, so a reply left over from another test cannot make this one
        // pass.
        TestApplication.SWF_RESPONSES.clear();
        connection.call("requestSwfVerification", null);
        final byte[] received = TestApplication.SWF_RESPONSES.poll(10, TimeUnit.SECONDS);
        // 42 bytes is the 10-byte head plus the 32-byte HMAC. After its first four bytes, the head
        // holds 3000 (0x0BB8) twice, big-endian.
        assertEquals(42, received.length);
        assertArrayEquals(new byte[] { 1, 1, 0, 0, 0x0B, (byte) 0xB8, 0, 0, 0x0B, (byte) 0xB8 }, Arrays.copyOf(received, 10));
        connection.close();
    }
}
