/*
 * Produces byte arrays filled from a freshly seeded Random, and wraps handshake errors as
 * IOException.
 */
package rtmp;

import java.io.IOException;
import java.util.Random;

public class RandomBytes {

    public static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(new Random().nextLong()).nextBytes(bytes);
        return randomBytesFrom(size, 0);
    }

    public static byte[] randomBytesFrom(int size, int offset) {
        byte[] bytes = new byte[size];
        Random rnd = new Random(new Random().nextLong());
        // Positions before offset stay zero, and an offset at or past size yields an all-zero
        // array.
        for (int i = offset; i < size; i++) {
            bytes[i] = (byte) rnd.nextInt(255);
        }
        return bytes;
    }

    public static void throwHandshakeFailure(Exception exc) throws IOException {
        // This method always throws, and only the message of the given exception is kept.
        throw new IOException("Handshake phase failure: " + exc.getMessage());
    }
}
