/*
 * Checks the AMF codec in both directions without a server. A command with a wide mix of argument
 * types is encoded with AmfCodec.encodeMessage. It is read back through AmfCodec.readValue, whose
 * listener hands it to the decode helper, once for each encoding. Hand-built byte arrays then test
 * three things: a data message, a message read across chunks and byte ranges, and AMF0 and AMF3
 * references that must come back as the very same instance.
 */
package rtmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.support.ObjectCreator;
import com.quanoria.uv.amf3.Array;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.awt.Point;
import java.io.DataInputStream;
import java.io.EOFException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AmfTest {

    /**
     * Encodes the command as the connection does, and decodes it as the connection's reader does.
     */
    private static Command roundTrip(final Command command, final ObjectEncoding encoding) throws Exception {
        // A fresh TypeRegistry and ObjectCreator on each side means nothing is registered in
        // advance. The 16384-byte ByteArray is the buffer the encoder writes into.
        final ByteArray encoded = AmfCodec.encodeMessage(new ByteArray(16384), command, encoding, new TypeRegistry(), new ObjectCreator());
        // The type handed to decode follows the encoding: 20 for AMF0, 17 otherwise.
        return decode(encoding == ObjectEncoding.AMF0 ? 20 : 17, encoded);
    }

    /**
     * Decodes a message of the type as the connection's reader does.
     */
    private static Command decode(final int type, final ByteArray encoded) throws Exception {
        // Only the length and the type come from the message; the other header fields are fixed. A
        // single ByteArrayChunk holds the whole body.
        final ChunkWriter.Header header = new ChunkWriter.Header(3, 0, encoded.length, type, 0);
        // A one-element array lets the anonymous listener store the result. It stays null, and
        // decode returns null, when no listener method fires.
        final Command[] decoded = new Command[1];
        // The three overridden methods cover notify, AMF0 invoke and invoke, so any of those
        // message kinds is returned the same way.
        AmfCodec.readValue(new ByteArrayChunk(header, encoded), new ProtocolConnection.ProtocolListenerAdapter() {
            @Override
            public void onNotify(final int timestamp, final int streamId, final Command notify) {
                decoded[0] = notify;
            }

            @Override
            public void onInvokeAmf0(final int timestamp, final int streamId, final Command invoke) {
                decoded[0] = invoke;
            }

            @Override
            public void onInvoke(final int timestamp, final int streamId, final Command invoke) {
                decoded[0] = invoke;
            }
        }, new TypeRegistry(), new ObjectCreator(), null);
        return decoded[0];
    }

    @Test
    void callsSurviveTheRoundTripInBothEncodings() throws Exception {
        final Map<String, Object> nested = new HashMap<>();
        nested.put("list", new Object[] { 1, "two", 3.5, null, true });
        nested.put("when", new Date(1234567890123L));
        final Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("name", "box");
        properties.put("size", 12);
        final Map<String, Object> assoc = new LinkedHashMap<>();
        assoc.put("key", "value");
        // The arguments mix several types: a map with a nested array holding null, a boolean and a
        // Date; a ClassObject naming a class the test does not define; a Point; a string; a
        // negative int; an ArrayCollection; an ObjectProxy; an Array with both named and indexed
        // parts; and a byte array. assertEquals compares them through Command's equals.
        final Command command = new Command(7, "store", null, new Object[] {
            nested, new ClassObject("com.example.Unknown", properties), new Point(3, 4), "text", -5,
            new ArrayCollection(Arrays.asList((Object) "a", 1)), new ObjectProxy(new HashMap<>(properties)),
            new Array(assoc, Arrays.asList((Object) 1, 2)), new byte[] { 1, 2, 3 } });

        // Every ObjectEncoding is tried, and the encoding's name labels any failure.
        for (final ObjectEncoding encoding : ObjectEncoding.values()) {
            final Command decoded = roundTrip(command, encoding);
            assertEquals(command, decoded, encoding.name());
            // Point is a real class, so decoding must produce a java.awt.Point and not some other
            // type.
            assertEquals(Point.class, ((Object[]) decoded.arguments)[2].getClass(), "a known class is created");
        }
    }

    @Test
    void readsDataMessagesAndMessagesOfSeveralChunks() throws Exception {
        // An AMF3 data message of a name and one value: the value is its data, as in AMF0.
        final byte[] data = { 0, 0x02, 0, 6, 'o', 'n', 'T', 'e', 'x', 't', 0x02, 0, 5, 'h', 'e', 'l', 'l', 'o' };
        // Type 15 is read as a data message: its name lands in name and its single value in data.
        final Command text = decode(15, new ByteArray(data));
        assertEquals("onText", text.name);
        assertEquals("hello", text.data);

        // A message in two chunks, in a chain with room for a third, is read to its end.
        final ChunkWriter.Header header = new ChunkWriter.Header(3, 0, 6, 18, 0);
        // The header promises 6 bytes. With two 3-byte chunks appended, the stream must end there
        // even though the chain has room for another chunk.
        final ChainedChunk chain = new ChainedChunk(header, 3);
        chain.appendChunk(new ByteArrayChunk(header, new byte[] { 1, 2, 3 }));
        chain.appendChunk(new ByteArrayChunk(header, new byte[] { 4, 5, 6 }));
        // The preemptive timeout turns a read that waits for a third chunk into a failure after 5
        // seconds, instead of a hung test.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 },
                assertTimeoutPreemptively(Duration.ofSeconds(5), () -> chain.getInputStream().readAllBytes()));

        // A string across two byte ranges, then what follows it, then the end.
        final ChunkedDataInput in = new ChunkedDataInput(new ByteArray[] { new ByteArray(new byte[] { 0, 2, 'a' }),
            new ByteArray(new byte[] { 'b', 0, 0, 0, 7 }) });
        assertEquals("ab", in.readUTF());
        assertEquals(7, in.readInt());
        assertThrows(EOFException.class, () -> in.readFully(new byte[1]));
    }

    @Test
    void readsReferences() throws Exception {
        // AMF0: a strict array whose second element refers to the object in the first.
        final byte[] amf0 = { 0x0A, 0, 0, 0, 2, 0x03, 0, 1, 'a', 0x02, 0, 1, 'b', 0, 0, 0x09, 0x07, 0, 1 };
        // A fresh TypeRegistry resolves no class names, and the object in the first element comes
        // back as a Map.
        final Object[] array = (Object[]) Amf0Input.readValue(new DataInputStream(new ByteArrayInputStream(amf0, 0)), new TypeRegistry(), null);
        assertEquals("b", ((Map<?, ?>) array[0]).get("a"));
        // assertSame, not assertEquals, because the reference must resolve to the instance read
        // first and not to an equal copy.
        assertSame(array[0], array[1]);

        // AMF3 behind the AMF0 switch: a string and an object, each followed by a reference to it.
        final byte[] amf3 = { 0x11, 0x09, 0x09, 0x01, 0x06, 0x07, 'a', 'b', 'c', 0x06, 0x00,
            0x0A, 0x0B, 0x01, 0x03, 'k', 0x04, 0x05, 0x01, 0x0A, 0x02 };
        // The same AMF0 entry point reads this input: the leading switch hands the rest to AMF3
        // decoding, which still yields an Object[].
        final Object[] values = (Object[]) Amf0Input.readValue(new DataInputStream(new ByteArrayInputStream(amf3, 0)), new TypeRegistry(), null);
        // values[2] stands on both sides, so this line checks the length and the two strings; the
        // object is checked below.
        assertArrayEquals(new Object[] { "abc", "abc", values[2], values[2] }, values);
        assertEquals(5, ((Map<?, ?>) values[2]).get("k"));
        // As in AMF0, an object reference gives back the same instance.
        assertSame(values[2], values[3]);
    }
}
