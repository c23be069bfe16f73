/*
 * Encodes and decodes RTMP chunk headers and message bodies. On the sending side, writeHeader and
 * the writeChunks methods split a ChunkWriter's body into pieces of at most chunkSize bytes, and
 * the write and encode methods serialize commands and shared-object messages in AMF0 or AMF3
 * through Amf0Output and Amf3Output. On the receiving side, readHeader parses one header from a
 * byte buffer and fills compressed formats from a ChunkTracker's stored header, and readValue
 * dispatches an assembled body by type id to a reader and a ProtocolListener callback. Headers are
 * shared and mutable: the chunk writers rewrite cw.header's length and format, and readHeader may
 * modify and return the tracker's stored header. Body readers find the end of a message by
 * checking InputStream.available().
 */
package rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.stream.MediaData;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rtmp.ChunkWriter.Header;
import rtmp.ProtocolConnection.ProtocolListener;
import rtmp.SharedObjectMessage.SharedObjectEvent;

public final class AmfCodec {

    /**
     * Counts include the one basic-header byte. Format 0 is that byte, a 3-byte timestamp, a
     * 3-byte length, a type byte and a 4-byte stream id, giving 12. Format 1 drops the stream id
     * (8), format 2 keeps only the timestamp (4), and format 3 is the basic byte alone. Any other
     * format gives 0.
     */
    public static final int getChunkHeaderSize(int format) {
        switch (format) {
        case 0: return 12;
        case 1: return 8;
        case 2: return 4;
        case 3: return 1;
        default: return 0;
        }
    }

    /**
     * Accepts either the raw 6-bit channel code from a basic header or a full channel id. Codes 0
     * and 1 announce one or two extra id bytes; ids 64 to 319 need one extra byte and 320 and
     * above need two. Example: format 1 on channel 100 gives 8 + 1 = 9. The 4-byte extended
     * timestamp is not counted here.
     */
    public static final int getHeaderSize(int format, int channelId) {
        int n = getChunkHeaderSize(format);
        if (channelId < 64) {
            switch (channelId) {
            case 0: // 2-byte form
                return n+1;
            case 1: // 3-byte form
                return n+2;
            default: // 1-byte form
                return n;
            }
        } else if (channelId < 320) {
            return n+1;
        } else {
            return n+2;
        }
    }

	/**
	 * The timestamp is compared as unsigned, so a negative int such as -1 counts as 0xFFFFFFFF and
	 * gets the 4 extended bytes. The threshold matches writeHeader, which appends the extended
	 * field when the clamped value equals 0xFFFFFF.
	 */
	public static final int measureHeader(Header h) {
        int n = getHeaderSize(h.format, h.channelId);
        if ((h.timestamp & 0xFFFFFFFFL) >= 0xFFFFFFL) {
	        return n+4;
        }
        return n;
	}

	/**
	 * Payload bytes in the first piece. Example: a 300-byte message at chunk size 128 puts 128
	 * bytes in the first piece, while a 50-byte message fits entirely.
	 */
	public static final int firstChunkLength(Header h, int chunkSize) {
        return Math.min(h.length, chunkSize);
	}

    public static int writeHeader(OutputStream o, Header h) throws IOException {
        // write header
        final int format = h.format;
        final int channelId = h.channelId;
        // Timestamps above the 3-byte range are clamped to 0xFFFFFF. That value is the marker
        // telling the reader to take the full timestamp from the 4 extra bytes written at the end.
        final int timestamp = (h.timestamp & 0xFFFFFFFFL) > 0xFFFFFF ? 0xFFFFFF : h.timestamp;
        // The basic header holds the format in the top two bits. Ids under 64 fit in the low six
        // bits. Ids 64 to 319 write code 0 and then id minus 64 in one byte, so channel 100 gives
        // a second byte of 36. Larger ids write code 1 and then id minus 64 as a little-endian
        // short, which readChannelId and readHeader decode the same way.
        if (channelId < 64) {
            o.write((format<<6) + channelId);
        } else if (channelId < 320) {
            o.write((format<<6) + 0);
            o.write(channelId - 64);
        } else {
            o.write((format<<6) + 1);
            ModifiedUtf8.writeShortLittleEndian(o, channelId- 64);
        }
        // Each lower format adds fields to the one above it: the timestamp for formats 0 to 2, the
        // length and type id for 0 and 1, and the little-endian stream id for 0 only.
        if (format < 3) {
            ModifiedUtf8.writeMedium(o, timestamp);
        }
        if (format < 2) {
            ModifiedUtf8.writeMedium(o, h.length);
            o.write(h.typeId);
        }
        if (format < 1) {
            ModifiedUtf8.writeIntLittleEndian(o, h.streamId);
        }
        // The extended timestamp is appended for any format, including 3. readHeader expects those
        // 4 bytes on a format-3 chunk whenever the previous header on that channel had an extended
        // timestamp.
        int headerSize = getHeaderSize(format, channelId);
	    if (timestamp == 0xFFFFFF) {
            ModifiedUtf8.writeInt(o, h.timestamp);
	        headerSize += 4;
	    }
	    // Returns the header byte count, including the 4 extended bytes when they were written.
	    return headerSize;
    }

    /**
     * Writes a whole message. Every piece gets a header: the first with the header's own format
     * and the rest with format 3, each carrying at most chunkSize payload bytes. Example: 300
     * bytes at chunkSize 128 gives pieces at 0, 128 and 256 of 128, 128 and 44 bytes. A zero-size
     * message writes no header and only flushes.
     */
    public static void writeChunks(OutputStream out, ChunkWriter cw, int chunkSize) throws IOException {
        int size = cw.getChunkSize();
        // split the chunk into small chunks
        final Header header = cw.header;
        // The length field is overwritten with the real body size before any header is written, so
        // format 0 and 1 headers carry the body size.
        cw.header.length = size;
        for (int start = 0; start < size; start += chunkSize) {
            writeHeader(out, header);
            cw.write(out, start, Math.min(size - start, chunkSize));
            if (start == 0) {
                // The shared header object is still at format 3 when the call returns. A caller
                // reusing cw.header for a new message must set its format again.
                header.format = 3; // following previous
            }
        }
        out.flush();
    }

    /**
     * Writes at most {@code n} chunks, beginning at position {@code start}.
     *
     * @return -1 if everything was written, otherwise the start position of the next chunk to write.
     * @throws IOException
     */
    public static int writeChunksLimited(OutputStream out, ChunkWriter cw, int start, int n, int chunkSize) throws IOException {
        // Resumable form: the caller passes 0 first and then each returned position until -1 comes
        // back. Example: 300 bytes, chunkSize 128, n = 2. The first call writes the pieces at 0
        // and 128 and returns 256. The second writes the last 44 bytes, start reaches 384, and -1
        // is returned.
        int size = cw.getChunkSize();
        // split the chunk into small chunks
        final Header header = cw.header;
        cw.header.length = size;
        int count = 0;
        for (; start < size && count < n; start += chunkSize, ++count) {
            writeHeader(out, header);
            cw.write(out, start, Math.min(size - start, chunkSize));
            // When resuming with start > 0 this branch never runs. Later pieces then rely on the
            // earlier call on the same ChunkWriter having switched the header to format 3.
            if (start == 0) {
                header.format = 3; // following previous
            }
        }
        out.flush();
        return start < size ? start : -1;
    }

    /**
     * Same chunk layout as writeChunks, but pieces are gathered into buf and sent to out in larger
     * writes.
     */
    public static void writeChunksBuffered(OutputStream out, ChunkWriter cw, int chunkSize, byte[] buf) throws IOException {
        int size = cw.getChunkSize();
        // split the chunk into small chunks
        final Header header = cw.header;
        cw.header.length = size;
        // Each new wrapper starts over at the beginning of buf, so buf's contents are overwritten
        // after every flush.
        ByteArrayOutputStream b = new ByteArrayOutputStream(buf);
        for (int i = 0; i < size; i += chunkSize) {
            writeHeader(b, header);
            cw.write(b, i, Math.min(size - i, chunkSize));
            if (i == 0) {
                header.format = 3; // following previous
            }

            // Flushes once fewer than 2 * chunkSize bytes remain free. A piece takes at most
            // chunkSize payload plus a header of at most 18 bytes (12, plus 2 id bytes, plus 4
            // extended). The next piece therefore fits whenever chunkSize is at least 18.
            if (b.getWritten()+2*chunkSize > buf.length) {
                out.write(buf, 0, b.getWritten());
                out.flush();
                b = new ByteArrayOutputStream(buf);
            }
        }
        // Sends whatever the loop left after its last flush check.
        if (b.getWritten() > 0) {
            out.write(buf, 0, b.getWritten());
        }
        out.flush();
    }

    /**
     * code is the low six bits of the basic header byte. Codes 0 and 1 mean the id follows in one
     * byte or in a little-endian short, offset by 64. Example: channel 320 arrives as code 1
     * followed by bytes 0x00 0x01.
     */
    public static int readChannelId(InputStream in, int code) throws IOException {
        switch (code) {
        case 0:
            // 2-byte form
            return 64 + in.read();
        case 1:
            // 3-byte form
            return 64 + ModifiedUtf8.readShortLittleEndian(in);
        default:
            return code; // 1-byte form
        }
    }

    /**
     * Parses one chunk header from b at start, where n is the number of bytes available there.
     * Whenever n is too small it returns null, so the caller can retry once more bytes arrive.
     * Formats 1 to 3 take their missing fields from the tracker's current header on the same
     * channel.
     */
    public static Header readHeader(byte[] b, int start, int n, ChunkTracker tracker) {
        int j = b[start] & 0xFF;
        // format
        final int format = (j >> 6) & 0xFF;

        // channel id
        int channelId = j & 0x3F;
        // getHeaderSize receives the raw code here, so codes 0 and 1 already count the one or two
        // extra id bytes before the check against n.
        int headerSize = getHeaderSize(format, channelId);
        if (n < headerSize) {
            return null; // need more bytes
        }
        // After these reads, start points at the last basic-header byte. That is why every later
        // field is read with a pre-increment.
        switch (channelId) {
        case 0:
            // 2-byte form
            channelId = 64 + (b[++start] & 0xFF);
            break;
        case 1:
            // 3-byte form
            channelId = 64 + (b[++start] & 0xFF);
            channelId += (b[++start] & 0xFF) << 8;
            break;
        }

        // The tracker supplies the header of the previous chunk on this channel; it is null for
        // the first chunk seen.
        final Header lastHeader = tracker.getCurrentHeader(channelId);
        // create now
        if (format == 3) {
            if (null == lastHeader) {
                return new Header(channelId);
            }
            // If the previous timestamp needed the extended field, this chunk also carries 4
            // timestamp bytes right after the basic header. An equal value keeps the stored
            // header; a different one produces a new Header built from it.
            if ((lastHeader.timestamp & 0xFFFFFFFFL) >= 0xFFFFFFL) {
                if (n < headerSize+4) {
                    return null; // need more bytes
                }
                int timestamp = ((b[start+1] & 0xFF) << 24) +
                ((b[start+2] & 0xFF) << 16) + ((b[start+3] & 0xFF) << 8) +
                (b[start+4] & 0xFF) << 0;
                if (lastHeader.timestamp == timestamp) {
                    lastHeader.format = format;
                    return lastHeader;
                } else {
                    return new Header(channelId, lastHeader);
                }
            }
            lastHeader.format = format;
            return lastHeader;
        }

        // The 3-byte big-endian timestamp is present in formats 0, 1 and 2.
        int timestamp = (b[++start] & 0xFF) << 16;
        timestamp += (b[++start] & 0xFF) << 8;
        timestamp += (b[++start] & 0xFF) << 0;
        Header h;
        switch (format) {
        // Format 2 keeps the length, type and stream id of the previous header when there is one.
        case 2:
            // 4-byte form
            if (null == lastHeader) {
                h = new Header(channelId, timestamp);
            } else {
                h = new Header(channelId, timestamp, lastHeader);
            }
            break;
        // Formats 0 and 1 share the 3-byte big-endian length and the type id byte.
        default:
            // 8-byte form
            int length = (b[++start] & 0xFF) << 16;
            length += (b[++start] & 0xFF) << 8;
            length += (b[++start] & 0xFF) << 0;
            byte typeId = (byte) (b[++start] & 0xFF);
            if (format == 1) {
                if (null == lastHeader) {
                    h = new Header(channelId, timestamp, length, typeId);
                } else {
                    h = new Header(channelId, timestamp, length, typeId, lastHeader);
                }
            } else {
                // 12-byte form
                int streamId = (b[++start] & 0xFF) << 0;
                streamId += (b[++start] & 0xFF) << 8;
                streamId += (b[++start] & 0xFF) << 16;
                streamId += (b[++start] & 0xFF) << 24;
                h = new Header(channelId, timestamp, length, typeId, streamId);
            }
        }
        // extended timestamp
        if (h.timestamp == 0xFFFFFF) {
            // A 3-byte value of 0xFFFFFF means the real timestamp follows as 4 big-endian bytes,
            // which replace it in the header. If those bytes have not arrived, null is returned.
            if (n < headerSize+4) {
                return null;
            }
            int timestamp1 = (b[++start] & 0xFF) << 24;
            timestamp1 += (b[++start] & 0xFF) << 16;
            timestamp1 += (b[++start] & 0xFF) << 8;
            timestamp1 += (b[++start] & 0xFF) << 0;
            h.timestamp = timestamp1;
        }
        return h;
    }

    /**
     * Decodes one assembled message by the header's type id, passes the result to the matching
     * listener callback and returns it. An unknown type id returns null without any callback.
     * Control types 1 to 6 read fixed ints, audio, video and data (8, 9, 0x16) are wrapped rather
     * than parsed, and the rest are AMF0 or AMF3 commands and shared-object messages.
     */
    public static Object readValue(final ChunkWriter cw, final ProtocolListener listener,
            final TypeRegistry types, final IObjectCreator creator, final BufferedMediaWriter writer)
            throws IOException {

        // Registration runs on every call, before any AMF value is read.
        registerBaseTypes(types);

        final Header h = cw.header;
        final int streamId = h.streamId;
        // cw.getChunkSize() is the size of the whole message body, the same value writeChunks
        // splits. readUserControl uses it to decide how many values to read.
        final int chunkSize = cw.getChunkSize();
        final InputStream in = cw.getInputStream();

        switch (h.typeId) {

        case 0x01:
            int newSize = ModifiedUtf8.readInt(in);
            listener.onChunkSize(h.timestamp, newSize);
            return newSize;

        case 0x02:
            int abort = ModifiedUtf8.readInt(in);
            listener.onDebug("onAbort", abort);
            return abort;

        case 0x03:
            // The acknowledgement is widened to an unsigned long, so a byte count above 2^31 - 1
            // stays positive.
            long ack = ModifiedUtf8.readInt(in) & 0xFFFFFFFFL;
            listener.onAcknowledgement(h.timestamp, ack);
            return ack;

        case 0x04:
            UserControlMessage msg = readUserControl(in, chunkSize);
            listener.onControl(h.timestamp, msg);
            return msg;

        case 0x05:
            int windowAckSize = ModifiedUtf8.readInt(in);
            listener.onWindowAcknowledgementSize(h.timestamp, windowAckSize);
            return windowAckSize;

        case 0x06:
            int value = ModifiedUtf8.readInt(in);
            listener.onPeerBandwidth(h.timestamp, value);
            return value;

        case 0x08:
            MediaData md = createMediaData(cw, writer);
            listener.onAudio(h.timestamp, streamId, md);
            return md;

        case 0x09:
            MediaData vd = createMediaData(cw, writer);
            listener.onVideo(h.timestamp, streamId, vd);
            return vd;

        // Type 0x0F uses the AMF3 notify form: one skipped byte followed by AMF0 values.
        case 0x0F:
        {
            final Command cmd = readAmf3Notify(in, types, creator);
            listener.onNotify(h.timestamp, streamId, cmd);
            return cmd;
        }

        case 0x11:
        {
            final Command cmd = readAmf3Message(in, types, creator);
            listener.onInvoke(h.timestamp, h.streamId, cmd);
            return cmd;
        }

        case 0x10:
        {
            final SharedObjectMessage so = readSharedObjectAmf3(in, types, creator);
            listener.onSharedObject(h.timestamp, so);
            return so;
        }

        // Type 0x14 is an AMF0 invoke carrying an invoke id, while 0x12 below is an AMF0 notify
        // without one.
        case 0x14:
        {
            final Command cmd = readAmf0Invoke(in, types, creator);
            listener.onInvokeAmf0(h.timestamp, streamId, cmd);
            return cmd;
        }

        case 0x13:
        {
            final SharedObjectMessage so = readSharedObject(in, types, creator);
            listener.onSharedObjectAmf0(h.timestamp, so);
            return so;
        }

        case 0x12:
        {
            final Command result = readAmf0Message(in, types, creator);
            listener.onNotifyAmf0(h.timestamp, streamId, result);
            return result;
        }

        case 0x16:
            md = createMediaData(cw, writer);
            listener.onData(h.timestamp, streamId, md);
            return md;
        }
        return null;
    }

    /**
     * Reads a 2-byte event type, then a body shaped by that event. A verification request reads
     * one byte, and a verification response takes the remaining chunkSize - 2 bytes as raw data.
     * Other events read one, two or three ints depending on the total size. Example: chunkSize 6
     * gives one int, 10 gives two, and any other size gives three.
     */
    public static UserControlMessage readUserControl(InputStream in, int chunkSize) throws IOException {
        int event = ModifiedUtf8.readShort(in);
        switch (event) {
        case UserControlMessage.SWF_VERIFICATION_REQUEST:
            return new UserControlMessage(event, in.read());
        case UserControlMessage.SWF_VERIFICATION_RESPONSE:
            // Math.max guards against a size below 2, which would otherwise give a negative array
            // length.
            byte[] data = new byte[Math.max(0, chunkSize - 2)];
            in.read(data);
            UserControlMessage m = new UserControlMessage(event, -1);
            m.data = data;
            return m;
        default:
            int v1 = ModifiedUtf8.readInt(in);
            if (chunkSize == 6) {
                return new UserControlMessage(event, v1);
            }
            int v2 = ModifiedUtf8.readInt(in);
            if (chunkSize == 10) {
                return new UserControlMessage(event, v1, v2);
            }
            int v3 = ModifiedUtf8.readInt(in);
            return new UserControlMessage(event, v1, v2, v3);
        }
    }

    /**
     * Mirror of readUserControl. For ordinary events, -1 in value2 or value3 ends the list, so the
     * body is 6, 10 or 14 bytes. Those are the sizes readUserControl checks to recover the same
     * number of values.
     */
    public static void writeUserControl(final OutputStream out, final UserControlMessage msg) throws IOException {
        ModifiedUtf8.writeShort(out, msg.eventType);
        switch (msg.eventType) {
        case UserControlMessage.SWF_VERIFICATION_REQUEST:
            out.write(msg.value1);
            break;
        case UserControlMessage.SWF_VERIFICATION_RESPONSE:
            if (msg.data != null) {
                out.write((byte[])msg.data);
            }
            break;
        default:
            ModifiedUtf8.writeInt(out, msg.value1);
            if (msg.value2 == -1) {
                return;
            }
            ModifiedUtf8.writeInt(out, msg.value2);
            if (msg.value3 == -1) {
                return;
            }
            ModifiedUtf8.writeInt(out, msg.value3);
        }
    }

    /**
     * DataInputStream adds no read-ahead buffer, so wrapping in keeps in.available() accurate for
     * the end-of-message checks.
     */
    public static Command readAmf0Message(final InputStream in, final TypeRegistry types,
            final IObjectCreator creator) throws IOException {
        return readAmf0MessageFrom(in, in instanceof DataInput ? (DataInput) in : new DataInputStream(in), types, creator);
    }

    /**
     * Reads a body without an invoke id. A leading string becomes the name and the next value the
     * command value; a leading non-string becomes the value, with an empty name. Later values
     * become the arguments: none gives null, one gives that value itself, and more give an
     * Object[]. Example: "onMetaData" followed by one object gives that name, the object as value,
     * and null arguments.
     */
    public static Command readAmf0MessageFrom(final InputStream in, final DataInput data, final TypeRegistry types,
            final IObjectCreator creator) throws IOException {
        final Object value0 = Amf0Input.readValue(data, types, creator);

        String name = "";
        Object value = null;
        if (value0 instanceof String) {
            name = (String) value0;
            if (in.available() > 0) {
                value = Amf0Input.readValue(data, types, creator);
            }
        } else {
            value = value0;
        }
        // in.available() marks the end of the body, so in must report exactly the bytes left in
        // this message.
        if (in.available() == 0) {
            return new Command(name, value, null);
        }

        final List<Object> d = new ArrayList<Object>(4);
        while (in.available() > 0) {
            d.add(Amf0Input.readValue(data, types, creator));
        }
        return new Command(name, value, (d.size() == 1) ? d.get(0) : d.toArray());
    }

    public static Command readAmf0Invoke(final InputStream in, final TypeRegistry types,
            final IObjectCreator creator) throws IOException {
        return readAmf0InvokeFrom(in, in instanceof DataInput ? (DataInput) in : new DataInputStream(in), types, creator);
    }

    /**
     * Invoke layout: a name, a numeric invoke id, one command object, then optional arguments
     * collapsed the same way as in readAmf0MessageFrom.
     */
    public static Command readAmf0InvokeFrom(final InputStream in, final DataInput data, final TypeRegistry types,
            final IObjectCreator creator) throws IOException {
        final String name = Amf0Input.readValue(data, types, creator).toString();
        // toInt turns a missing id into 0.
        final int invokeId = toInt(Amf0Input.readValue(data, types, creator));
        final Object o = Amf0Input.readValue(data, types, creator);

        if (in.available() == 0) {
            return new Command(invokeId, name, o, null);
        }

        final List<Object> d = new ArrayList<Object>();
        while (in.available() > 0) {
            d.add(Amf0Input.readValue(data, types, creator));
        }
        return new Command(invokeId, name, o, d.size() == 1 ? d.get(0) : d.toArray());
    }

    /**
     * Writes the layout readAmf0InvokeFrom reads. An Object[] argument is written element by
     * element, so a one-element array is read back as its single element rather than as an array.
     */
    public static void writeAmf0Message(final DataOutput out, final Command message, final TypeRegistry types,
            final IObjectCreator creator) throws IOException {
        Amf0Output.writeValue(out, message.name, types, creator);
        Amf0Output.writeValue(out, Integer.valueOf(message.invokeId), types, creator);
        Amf0Output.writeValue(out, message.data, types, creator);
        if (null == message.arguments) {
            return;
        }
        if (message.arguments instanceof Object[]) {
            for (Object v : (Object[]) message.arguments) {
                Amf0Output.writeValue(out, v, types, creator);
            }
        } else {
            Amf0Output.writeValue(out, message.arguments, types, creator);
        }
    }

    /**
     * Same as writeAmf0Message minus the invoke id. This matches the name-then-value layout
     * readAmf0MessageFrom reads.
     */
    public static void writeAmf0MessageBody(final DataOutput out, final Command message, final TypeRegistry types,
            final IObjectCreator creator) throws IOException {
        Amf0Output.writeValue(out, message.name, types, creator);
        Amf0Output.writeValue(out, message.data, types, creator);
        if (null == message.arguments) {
            return;
        }
        if (message.arguments instanceof Object[]) {
            for (Object v : (Object[]) message.arguments) {
                Amf0Output.writeValue(out, v, types, creator);
            }
        } else {
            Amf0Output.writeValue(out, message.arguments, types, creator);
        }
    }

    /**
     * The leading 0 byte is the one readAmf3MessageFrom skips. The name, invoke id and data stay
     * AMF0; only the arguments use Amf3Output.
     */
    public static void writeAmf3Message(final DataOutput out, final Command message, final TypeRegistry types,
            final IObjectCreator creator) throws IOException {
        out.write(0);
        Amf0Output.writeValue(out, message.name, types, creator);
        Amf0Output.writeValue(out, Integer.valueOf(message.invokeId), types, creator);
        Amf0Output.writeValue(out, message.data, types, creator);
        if (null == message.arguments) {
            return;
        }
        if (message.arguments instanceof Object[]) {
            for (Object v : (Object[]) message.arguments) {
                Amf3Output.writeValue(out, v, types, creator);
            }
        } else {
            Amf3Output.writeValue(out, message.arguments, types, creator);
        }
    }

    /**
     * Body without an invoke id. data is skipped when null, but arguments are always written, so
     * with null data the arguments take the second position.
     */
    public static void writeAmf3MessageBody(final DataOutput out, final Command message, final TypeRegistry types,
            final IObjectCreator creator) throws IOException {
        out.write(0);
        Amf0Output.writeValue(out, message.name, types, creator);
        if (null != message.data)
            Amf3Output.writeValue(out, message.data, types, creator);
        Amf3Output.writeValue(out, message.arguments, types, creator);
    }

    public static SharedObjectMessage readSharedObject(final InputStream in, final TypeRegistry types, final IObjectCreator creator)
            throws IOException {
        return readSharedObjectFrom(in, in instanceof DataInput ? (DataInput) in : new DataInputStream(in), types, creator);
    }

    /**
     * Layout: an AMF0 name, an int version, an int flag (only 2 means persistent) and 4 skipped
     * bytes. Then come events, each a type byte, an int size and size body bytes, read until in
     * reports nothing left.
     */
    public static SharedObjectMessage readSharedObjectFrom(final InputStream in, final DataInput data, final TypeRegistry types, final IObjectCreator creator)
            throws IOException {
        final String name = Amf0Input.readString(data);
        final int version = data.readInt();
        final boolean persistent = data.readInt() == 0x02;
        data.skipBytes(4);

        final SharedObjectMessage so = new SharedObjectMessage(name, version, persistent);
        while (in.available() > 0) {
            final int type = data.readByte() & 0xFF;
            // An event type outside 1 to 11 ends parsing: the rest of the body is skipped and the
            // events read so far are returned.
            if (type < 0x01 || type > 0x0B) {
                // unrecognised event type
                data.skipBytes(in.available());
                return so;
            }

            final int size = data.readInt();

            // Zero-size events, as written for types 1, 2, 8 and 11, carry only their type; key
            // and value stay null.
            if (size == 0) {
                // event without data
                so.events.add(new SharedObjectEvent(type));
                continue;
            }

            // tme is built over in with this event's size, and its available() bounds the value
            // loops below.
            final DecodingInputStream tme = new DecodingInputStream(in, size);
            String key = null;
            Object value = null;
            switch (type) {
            case 5:
            case 9:
            case 10:
                key = StreamValueInput.readString(tme);
                break;
            case 3:
            case 4:
                key = StreamValueInput.readString(tme);
                // An empty or null key means a batch. Each entry is a skipped byte, a key and a
                // value, gathered into a map stored under a null key. That is the same shape
                // writeSharedObject accepts for types 3 and 4.
                if (key == null || key.length() == 0) {
                    // update of multiple values
                    Map<String, Object> ma = new HashMap<String, Object>();
                    while (tme.available() > 0) {
                        tme.read(); // skip one byte before each key
                        key = StreamValueInput.readString(tme);
                        value = StreamValueInput.readValue(tme, types, creator);
                        ma.put(key, value);
                    }
                    key = null;
                    value = ma;
                } else {
                    // just change of 1 value
                    value = StreamValueInput.readValue(tme, types, creator);
                }
                break;
            case 7:
                // Type 7 reads both strings through data rather than through tme.
                key = Amf0Input.readString(data);
                value = Amf0Input.readString(data);
                break;
            case 6:
                // Type 6 reads the key as a general AMF value and casts it to String. Every
                // remaining value in the event then becomes an element of an Object[].
                key = (String) StreamValueInput.readValue(tme, types, creator);
                List<Object> works = new ArrayList<Object>(8);
                while (tme.available() > 0) {
                    works.add(StreamValueInput.readValue(tme, types, creator));
                }
                value = works.toArray();
                break;
            default:
                // Other types with a body have a key and, only if bytes remain, a value.
                key = StreamValueInput.readString(tme);
                if (tme.available() > 0) {
                    value = StreamValueInput.readValue(tme, types, creator);
                }
                break;
            }
            so.events.add(new SharedObjectEvent(type, key, value));
        }
        return so;
    }

    public static SharedObjectMessage readSharedObjectAmf3(final InputStream in, final TypeRegistry types, final IObjectCreator creator)
            throws IOException {
        return readSharedObjectAmf3From(in, in instanceof DataInput ? (DataInput) in : new DataInputStream(in), types,
                creator);
    }

    /**
     * The byte skipped here is the 0x00 that writeSharedObjectAmf3 writes first; the rest follows
     * the AMF0 layout.
     */
    public static SharedObjectMessage readSharedObjectAmf3From(final InputStream in, final DataInput data, final TypeRegistry types, final IObjectCreator creator)
            throws IOException {
        in.read(); // skip the leading byte
        return readSharedObjectFrom(in, data, types, creator);
    }

    /**
     * Writes the layout readSharedObjectFrom reads, with values encoded in AMF0. Each event with a
     * body goes through writeWithLength, so its size field is filled in once the body length is
     * known.
     */
    public static void writeSharedObject(final ByteArrayOutputStream out, final SharedObjectMessage so, final TypeRegistry types,
                    final IObjectCreator creator) throws IOException {
        // name
        Amf0Output.writeString(out, so.name);
        // current version number of the shared object
        out.writeInt(so.version);
        // The reader treats only 2 as persistent, so false becomes 0.
        final int persistent = so.persistent ? 0x02 : 0x00;
        out.writeInt(persistent);
        out.writeInt(0); // padding 4 bytes

        // a series of events follow
        if (so.events.isEmpty())
            return;

        for (SharedObjectEvent event : so.events) {
            switch (event.type) {
            case 1:
            case 2:
            case 8:
            case 11:
                // Types 1, 2, 8 and 11 always go out with size 0 and no key or value, whatever the
                // event holds.
                out.write(event.type);
                out.writeInt(0);
                break;
            case 3:
            case 4:
                // A null key means the value is a map. Each entry becomes its own event of the
                // same type, so the reader gets several single-key events rather than one map.
                if (event.key == null) {
                    for (final Map.Entry<String, Object> entry : ((Map<String, Object>) event.value).entrySet()) {
                        // event type
                        out.write(event.type);
                        writeWithLength(out, new Writable() {
                            public void writeTo(OutputStream o) throws IOException {
                                // The anonymous writers ignore o and write to the captured out.
                                // That is the same stream writeWithLength received, so the length
                                // it stores covers these bytes.
                                Amf0Output.writeString(out, entry.getKey());
                                Amf0Output.writeValue((DataOutput) out, entry.getValue(), types, creator);
                            }
                        });
                    }

                } else {
                    // event type
                    out.write(event.type);
                    writeWithLength(out, new Writable() {
                        public void writeTo(OutputStream o) throws IOException {
                            Amf0Output.writeString(out, event.key);
                            Amf0Output.writeValue(out, event.value, types, creator);
                        }
                    });
                }
                break;
            case 5:
            case 9:
            case 10:
                out.write(event.type);
                writeWithLength(out, new Writable() {
                    public void writeTo(OutputStream o) throws IOException {
                        Amf0Output.writeString(out, event.key);
                    }
                });
                break;
            case 6:
                out.write(event.type);
                writeWithLength(out, new Writable() {
                    public void writeTo(OutputStream o) throws IOException {
                        // The key is written with writeValue because readSharedObjectFrom reads
                        // type 6 keys as general values. event.value must be an Object[].
                        Amf0Output.writeValue(out, event.key, types, creator);

                        for (final Object item : (Object[]) event.value) {
                            Amf0Output.writeValue(out, item, types, creator);
                        }
                    }
                });
                break;
            case 7:
                out.write(event.type);
                writeWithLength(out, new Writable() {
                    public void writeTo(OutputStream o) throws IOException {
                        Amf0Output.writeString(out, event.key);
                        Amf0Output.writeString(out, (String) event.value);
                    }
                });
                break;
            default:
                out.write(event.type);
                writeWithLength(out, new Writable() {
                    public void writeTo(OutputStream o) throws IOException {
                        Amf0Output.writeString(out, event.key);
                        Amf0Output.writeValue(out, event.value, types, creator);
                    }
                });
                break;
            }
        }
    }

    /**
     * Reserves 4 bytes for a length, writes the body, then stores the body size in the reserved
     * slot, not counting the slot itself. Example: placeholder at written position 20 and a 9-byte
     * body bring written to 33, so 33 - 20 - 4 = 9 is stored at position 20.
     */
    public static void writeWithLength(ByteArrayOutputStream o, final Writable data) throws IOException {
        int start = o.getWritten();
        o.writeInt(0);
        data.writeTo(o);
        // The array is fetched after the body is written, so the patch goes into the array that
        // holds the body bytes. array.offset is added because written positions count from that
        // offset.
        final ByteArray array = o.getArray();
        ModifiedUtf8.putInt(array.array, array.offset + start, o.getWritten() - start - 4);
    }

    /**
     * Same event layout as writeSharedObject after a leading 0x00. Values are written by
     * Amf3Output, while names and keys stay AMF0.
     */
    public static void writeSharedObjectAmf3(final ByteArrayOutputStream out, final SharedObjectMessage so, final TypeRegistry types,
            final IObjectCreator creator)
            throws IOException {
        out.write(0x00);
        // name
        Amf0Output.writeString(out, so.name);
        // current version number of the shared object
        out.writeInt(so.version);
        final int persistent = so.persistent ? 0x02 : 0x00;
        out.writeInt(persistent);
        out.writeInt(0); // padding 4 bytes

        // a series of events follow
        if (so.events.isEmpty())
            return;

        for (SharedObjectEvent event : so.events) {
            switch (event.type) {
            case 1:
            case 2:
            case 8:
            case 11:
                // event type
                out.write(event.type);
                out.writeInt(0); // no data
                break;
            case 3:
            case 4:
                // As in writeSharedObject, each map entry becomes a separate event of the same
                // type.
                if (event.key == null) {
                    for (final Map.Entry<String, Object> entry : ((Map<String, Object>) event.value).entrySet()) {
                        // event type
                        out.write(event.type);
                        writeWithLength(out, new Writable() {
                            public void writeTo(OutputStream o) throws IOException {
                                Amf0Output.writeString(out, entry.getKey());
                                Amf3Output.writeValue(out, entry.getValue(), types, creator);
                            }
                        });
                    }

                } else {
                    // event type
                    out.write(event.type);
                    writeWithLength(out, new Writable() {
                        public void writeTo(OutputStream o) throws IOException {
                            Amf0Output.writeString(out, event.key);
                            Amf3Output.writeValue(out, event.value, types, creator);
                        }
                    });
                }
                break;
            case 5:
            case 9:
            case 10:
                out.write(event.type);
                writeWithLength(out, new Writable() {
                    public void writeTo(OutputStream o) throws IOException {
                        Amf0Output.writeString(out, event.key);
                    }
                });
                break;
            case 6:
                out.write(event.type);
                writeWithLength(out, new Writable() {
                    public void writeTo(OutputStream o) throws IOException {
                        Amf0Output.writeValue(out, event.key, types, creator);

                        for (final Object item : (Object[]) event.value) {
                            Amf3Output.writeValue(out, item, types, creator);
                        }
                    }
                });
                break;
            case 7:
                out.write(event.type);
                writeWithLength(out, new Writable() {
                    public void writeTo(OutputStream o) throws IOException {
                        Amf0Output.writeString(out, event.key);
                        Amf0Output.writeString(out, (String) event.value);
                    }
                });
                break;
            default:
                out.write(event.type);
                writeWithLength(out, new Writable() {
                    public void writeTo(OutputStream o) throws IOException {
                        Amf0Output.writeString(out, event.key);
                        Amf3Output.writeValue(out, event.value, types, creator);
                    }
                });
                break;
            }
        }
    }

    public static Command readAmf3Message(final InputStream in, final TypeRegistry types, final IObjectCreator creator)
            throws IOException {
        return readAmf3MessageFrom(in, in instanceof DataInput ? (DataInput) in : new DataInputStream(in), types,
                creator);
    }

    /**
     * The skipped byte pairs with the 0 that writeAmf3Message writes. Everything after it is read
     * with Amf0Input, and the arguments collapse as in readAmf0InvokeFrom.
     */
    public static Command readAmf3MessageFrom(final InputStream in, final DataInput data, final TypeRegistry types,
            final IObjectCreator creator)
            throws IOException {
        data.readByte(); // skip the leading byte

        final String name = Amf0Input.readValue(data, types, creator).toString();
        final int invokeId = toInt(Amf0Input.readValue(data, types, creator));
        final Object o = Amf0Input.readValue(data, types, creator);

        if (in.available() == 0) {
            return new Command(invokeId, name, o, null);
        }

        final List<Object> d = new ArrayList<Object>(8);
        while (in.available() > 0) {
            d.add(Amf0Input.readValue(data, types, creator));
        }

        return new Command(invokeId, name, o, d.size() == 1 ? d.get(0) : d.toArray());
    }

    public static Command readAmf3Notify(final InputStream in, final TypeRegistry types, final IObjectCreator creator)
            throws IOException {
        return readAmf3NotifyFrom(in, in instanceof DataInput ? (DataInput) in : new DataInputStream(in), types,
                creator);
    }

    /**
     * Notify counterpart: the leading byte is skipped, then come the name, the value and the
     * collapsed arguments, with no invoke id.
     */
    public static Command readAmf3NotifyFrom(final InputStream in, final DataInput data, final TypeRegistry types,
            final IObjectCreator creator)
            throws IOException {
        data.readByte(); // skip the leading byte

        final String name = Amf0Input.readValue(data, types, creator).toString();
        final Object o = Amf0Input.readValue(data, types, creator);

        if (in.available() == 0) {
            return new Command(name, o, null);
        }

        final List<Object> d = new ArrayList<Object>(8);
        while (in.available() > 0) {
            d.add(Amf0Input.readValue(data, types, creator));
        }

        return new Command(name, o, d.size() == 1 ? d.get(0) : d.toArray());
    }

    /**
     * Serializes a full invoke, invoke id included, into out's array. AMF0 registers the extra
     * types; any other encoding registers the message types and uses the AMF3 writer. The result
     * views out.array from out.offset, with the number of bytes written as its length.
     */
    public static ByteArray encodeMessage(ByteArray out, Command message, ObjectEncoding oe, TypeRegistry types, IObjectCreator creator)
            throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(out);
        if (oe == ObjectEncoding.AMF0) {
            writeAmf0Message(o, message, registerExtraTypes(types), creator);
        } else {
            writeAmf3Message(o, message, registerMessageTypes(types), creator);
        }
        return new ByteArray(out.array, out.offset, o.getWritten());
    }

    /**
     * AMF0 body form of encodeMessage, without the invoke id.
     */
    public static ByteArray encodeAmf0Message(ByteArray out, Command message, TypeRegistry types, IObjectCreator creator)
            throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(out);
        writeAmf0MessageBody(o, message, registerExtraTypes(types), creator);
        return new ByteArray(out.array, out.offset, o.getWritten());
    }

    /**
     * AMF3 body form, also without the invoke id.
     */
    public static ByteArray encodeAmf3Message(ByteArray out, Command message, TypeRegistry types, IObjectCreator creator)
            throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(out);
        writeAmf3MessageBody(o, message, registerMessageTypes(types), creator);
        return new ByteArray(out.array, out.offset, o.getWritten());
    }

    /**
     * Shared-object counterpart of encodeMessage, choosing the AMF0 or AMF3 layout and type
     * registrations the same way.
     */
    public static ByteArray encodeSharedObject(ByteArray out, SharedObjectMessage message, ObjectEncoding oe, TypeRegistry types, IObjectCreator creator)
            throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(out);
        if (oe == ObjectEncoding.AMF0) {
            writeSharedObject(o, message, registerExtraTypes(types), creator);
        } else {
            writeSharedObjectAmf3(o, message, registerMessageTypes(types), creator);
        }
        return new ByteArray(out.array, out.offset, o.getWritten());
    }

    /**
     * A null registry passes through untouched. Returning the argument lets callers register
     * inline, as the encode methods do.
     */
    public static TypeRegistry registerBaseTypes(TypeRegistry types) {
        if (null != types) {
            types.register(0);
            types.register(1);
            types.register(2);
            types.register(3);
        }
        return types;
    }

    private static TypeRegistry registerExtraTypes(TypeRegistry types) {
        if (null != types) {
            types.register(4);
        }
        return types;
    }

    private static TypeRegistry registerMessageTypes(TypeRegistry types) {
        if (null != types) {
            types.register(5);
            types.register(6);
            types.register(7);
        }
        return types;
    }

    /**
     * Audio, video and data bodies are wrapped around the chunk writer. A non-null writer may
     * replace the wrapper with its own result.
     */
    private static MediaData createMediaData(ChunkWriter cw, BufferedMediaWriter writer) throws IOException {
        ChunkMediaData cmd = new ChunkMediaData(cw);
        return writer == null ? cmd : writer.writeMedia(cmd);
    }

    /**
     * Null becomes 0, and any Number is truncated, so a decoded 3.0 gives 3.
     */
    private static int toInt(Object n) {
        return n == null ? 0 : ((Number) n).intValue();
    }

    /**
     * The class holds only static methods, and the private constructor blocks instantiation.
     */
    private AmfCodec() {
    }

}
