package com.quanoria.uv.fformat;

import rtmp.Amf0Output;
import rtmp.DecodingInputStream;
import rtmp.HandshakeIO;
import rtmp.StreamValueInput;
import rtmp.TypeRegistry;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility for saving/loading and interpreting FLV files.
 */
public final class Flv {

    /**
     * FLV tag data type. 
     */
    public static final class Tag {

        /**
         * Specifies Audio FLV tag.
         */
        public static final byte TYPE_AUDIO = 8;

        /**
         * Specifies Video FLV tag.
         */
        public static final byte TYPE_VIDEO = 9;

        /**
         * Specifies Data FLV tag.
         */
        public static final byte TYPE_DATA  = 18;

        public final byte type;
        public final int dataSize;
        public final long timestamp;

        public Tag(int type, int dataSize, long timestamp) {
            // Narrowed to byte; type values above 127 become negative.
            this.type       = (byte) type;
            this.dataSize   = dataSize;
            this.timestamp  = timestamp;
        }

    }

    /**
     * FLV header data type.
     */
    public static final class Header {

        public final int version;
        public final boolean audio;
        public final boolean video;
        public final long dataOffset;

        /**
         * Public constructor.
         *
         * @param version
         * FLV version
         * @param audio
         * audio indicator
         * @param video
         * video indicator
         * @param dataOffset
         * header size
         */
        public Header(int version, boolean audio, boolean video, long dataOffset) {
            this.version    = version;
            this.audio      = audio;
            this.video      = video;
            this.dataOffset = dataOffset;
        }

        /**
         * Version 1 and a 9-byte header, the size that writeHeader produces.
         */
        public Header(boolean audio, boolean video) {
            this(1, audio, video, 9);
        }
    }

    /**
     * FLV script data tag.
     */
    public static class ScriptData {

        /**
         * Data name.
         */
        public final String name;

        /**
         * Data value.
         */
        public final Object value;

        public ScriptData(String name, Object value) {
            this.name   = name;
            this.value  = value;
        }

    }

    /**
     * Receives notifications about currently read FLV tag.
     */
    public interface ITagProcessor {

        /**
         * Called when FLV tag was read.
         *
         * @param type
         * type
         * @param dataSize
         * data size
         * @param timestamp
         * timestamp
         * @param streamId
         * stream ID
         * @param body
         * body
         * @throws IOException
         * I/O exception
         */
        void onTag(int type, int dataSize, long timestamp, int streamId, InputStream body) throws IOException;

        /**
         * Called when FLV tag size was read.
         *
         * @param value
         * tag size value
         */
        void onTagSize(int value);

    }

    public static class TagProcessorAdapter implements ITagProcessor {

        @Override
        public void onTag(int type, int dataSize, long timestamp, int streamId, InputStream body) throws IOException {
        }

        @Override
        public void onTagSize(int value) {
        }

    }

    /**
     * Translates a media data type to the FLV tag type.
     *
     * @param trackType
     * media track type
     * @return FLV tag type when applicable; 0 otherwise.
     */
    public static int getFlvTag(int trackType) {
        // Audio, video and data tracks map to their tags; any other value maps to 0.
        switch (trackType) {
            case MediaTrackInfo.AUDIO:
                return Tag.TYPE_AUDIO;

            case MediaTrackInfo.VIDEO:
                return Tag.TYPE_VIDEO;

            case MediaTrackInfo.DATA:
                return Tag.TYPE_DATA;
        }
        return 0;
    }

    /**
     * Translates FLV tag audio codec to the internal codec id.
     *
     * @param flvTagCodec
     * FLV tag codec
     * @return internal codec id, or {@code flvTagCodec} when unknown
     */
    public static int getAudioCodecByFlvTagCodec(int flvTagCodec) {
        // FLV codecs 2 and 14 share one id. Unmapped values pass through unchanged, so an unknown
        // FLV code can equal an internal id.
        switch (flvTagCodec) {
            case 2:
            case 14:
                return AudioCodec.MP3;

            case 6:
                return AudioCodec.NELLYMOSER_ASAO;

            case 7:
                return AudioCodec.PCMA;

            case 8:
                return AudioCodec.PCMU;

            case 10:
                return AudioCodec.AAC;

            case 11:
                return AudioCodec.SPEEX;
        }

        return flvTagCodec;
    }

    /**
     * Translates FLV tag video codec to the internal codec id.
     *
     * @param flvTagCodec
     * FLV tag codec
     * @return internal codec id, or {@code flvTagCodec} when unknown
     */
    public static int getVideoCodecByFlvTagCodec(int flvTagCodec) {
        // FLV codecs 4 and 5 share one id; unmapped values pass through unchanged.
        switch (flvTagCodec) {
            case 0x02:
                return VideoCodec.H263_SORENSON;

            case 0x03:
                return VideoCodec.SCREEN_VIDEO_1;

            case 0x04:
            case 0x05:
                return VideoCodec.VP6;

            case 0x06:
                return VideoCodec.SCREEN_VIDEO_2;

            case 0x07:
                return VideoCodec.H264;
        }

        return flvTagCodec;
    }

    /**
     * Checks FLV header.
     *
     * @param bytes
     * bytes
     * @param offset
     * offset to read from
     * @throws IllegalArgumentException
     * when unable to recognize FLV header
     */
    public static void checkHeader(byte[] bytes, int offset) {
        // Only the three signature bytes are checked; version and flags are accepted as read.
        if (bytes[offset + 0] != 'F' || bytes[offset + 1] != 'L' || bytes[offset + 2] != 'V') {
            throw new IllegalArgumentException("Unknown FLV file header!");
        }
    }

    /**
     * Reads FLV header.
     *
     * @param bytes
     * bytes
     * @param offset
     * offset to read from
     * @throws IllegalArgumentException
     * when unable to recognize FLV header
     * @return header
     */
    public static Header readHeader(byte[] bytes, int offset) {

        // check FLV header
        checkHeader(bytes, offset);

        final int version       = bytes[offset + 3] & 0xFF;
        // Flags byte: bit 2 means audio and bit 0 means video; other bits are ignored.
        final boolean hasAudio  = (bytes[offset + 4] & /* ub */ 0x04) != 0;
        final boolean hasVideo  = (bytes[offset + 4] & /* ub */ 0x01) != 0;
        // Big-endian UI32. The top byte is shifted as long so a high bit does not go negative. For
        // example, 00 00 00 09 gives 9.
        final long offsetValue  = ((long) (bytes[offset + 5] & 0xFF) << 24) +
                                  ((bytes[offset + 6] & 0xFF) << 16) +
                                  ((bytes[offset + 7] & 0xFF) << 8) +
                                  ((bytes[offset + 8] & 0xFF) << 0);

        return new Header(version, hasAudio, hasVideo, offsetValue);
    }

    /**
     * Reads the header of FLV data.
     * <p/>
     * Signature is always "FLV" in UTF-8.
     *
     * @param in
     * input stream
     * @throws IOException
     * I/O exception
     * @return header
     */
    public static Header readHeader(InputStream in) throws IOException {

        // read signature
        final byte[] bytes = new byte[9];
        final DataInputStream data = new DataInputStream(in);
        data.readFully(bytes);

        final Header header = readHeader(bytes, 0);

        // read additional bytes
        final long remainingBytes = (header.dataOffset - bytes.length) + 4 /* previous tag size */;
        if (remainingBytes > 0) {
            data.skipBytes((int) remainingBytes);
        }

        return header;
    }

    /**
     * Writes FLV header.
     *
     * @param bytes
     * bytes
     * @param offset
     * offset to write to
     * @param header
     * header
     * @return 13
     * @see Header
     */
    public static int writeHeader(byte[] bytes, int offset, Header header) {
        // Writes 13 bytes: the 9-byte header and a zero previous-tag-size.
        int i = 0;

        // signature
        bytes[offset + i++] = (byte) 'F';
        bytes[offset + i++] = (byte) 'L';
        bytes[offset + i++] = (byte) 'V';

        // FLV version
        bytes[offset + i++] = (byte) header.version;

        // audio and/or video presense
        int flags   = 0;
        flags       += (header.audio) ? 1 << 2 : 0;
        flags       += (header.video) ? 1 << 0 : 0;
        bytes[offset + i++] = (byte) flags;

        // header size (lowest byte only)
        bytes[offset + i++] = 0;
        bytes[offset + i++] = 0;
        bytes[offset + i++] = 0;
        // Only the low byte of dataOffset is written; larger offsets are truncated.
        bytes[offset + i++] = (byte) header.dataOffset;

        // write previous tag size
        HandshakeIO.writeUI32(bytes, offset + i, 0);
        i += 4;

        return i;
    }

    /**
     * Writes FLV header.
     *
     * @param out
     * output stream
     * @param header
     * header
     * @throws IOException
     * I/O exception
     * @see Header
     */
    public static void writeHeader(OutputStream out, Header header) throws IOException {
        // 'FLV', version, flags, datasize
        out.write(new byte[] {
                    (byte) 'F',
                    (byte) 'L',
                    (byte) 'V',
                    (byte) header.version,
                    (byte) (((header.audio) ? 1 << 2 : 0) + ((header.video) ? 1 << 0 : 0)),
                    0,
                    0,
                    0,
                    (byte) header.dataOffset
                    });

        // previous tag size (FLV header)
        HandshakeIO.writeUI32(out, 0);
    }

    /**
     * Reads next FLV tag and processes via {@code processor}.
     *
     * @param in
     * input stream
     * @param processor
     * tag processor
     * @throws IOException
     * I/O exception
     * @return tag type, or -1 when no data is available
     */
    public static int readTag(InputStream in, ITagProcessor processor) throws IOException {
        // available() == 0 is taken as the end of the tags.
        if (in.available() == 0) {
            return -1;
        }

        final int dataType      = in.read();
        final int dataSize      = HandshakeIO.readUI24(in);
        final long timestamp    = HandshakeIO.readUI24(in) + ((long) in.read() << 24);
        final int streamId      = HandshakeIO.readUI24(in);

        // allows to predict number of read bytes
        final DecodingInputStream decodingInput = new DecodingInputStream(in, dataSize);

        processor.onTag(dataType, dataSize, timestamp, streamId, decodingInput);

        // ensure we read all data
        decodingInput.skip(decodingInput.available());

        // The trailing previous-tag-size is passed on unchecked.
        final int previousTagSize = HandshakeIO.readUI32(in);

        processor.onTagSize(previousTagSize);

        return dataType;
    }

    /**
     * Writes FLV tag data.
     *
     * @param out
     * output stream
     * @param dataType
     * data type
     * @param timestamp
     * timestamp
     * @param bytes
     * bytes
     * @param offset
     * offset to read from
     * @param length
     * length to read
     * @throws IOException
     * I/O exception
     * @return number of written bytes
     */
    public static int writeTag(OutputStream out, int dataType, long timestamp, byte[] bytes, int offset, int length) throws IOException {
        writeTagHeader(out, dataType, timestamp, length);
        out.write(bytes, offset, length);
        writeTagTrailer(out, length);

        // 11-byte header, payload, and 4-byte trailer.
        return 11 + length + 4 /* previous tag size */;
    }

    /**
     * Writes FLV tag header to specified bytes.
     *
     * @param bytes
     * bytes to write to
     * @param offset
     * offset to write to
     * @param dataType
     * data type
     * @param timestamp
     * timestamp (min of audio and video TS when multiplexing)
     * @param length
     * length
     * @return 11
     */
    public static int writeTagHeader(byte[] bytes, int offset, int dataType, long timestamp, int length) {
        int i = 0;
        bytes[offset + i++] = (byte) dataType;                              // UB8,         data type
        HandshakeIO.writeUI24(bytes, offset + i, length); i += 3;           // UI24,        message length
        // Low 24 bits go in the timestamp field and bits 24-31 in the extension byte. For example,
        // 16777232 is written as 0x000010 and 0x01.
        HandshakeIO.writeUI24(bytes, offset + i, (int) (timestamp & 0xFFFFFF)); i += 3; // UI24,        timestamp
        bytes[offset + i++] = (byte) (timestamp >> 24 & 0xFF);              // UI8,         timestamp ext
        // Stream id is always written as 0.
        bytes[offset + i++] = 0;                                            // UI24,        stream id
        bytes[offset + i++] = 0;
        bytes[offset + i++] = 0;

        return i;
    }

    /**
     * Writes FLV tag header into specified output stream.
     *
     * @param out
     * output stream
     * @param dataType
     * data type
     * @param timestamp
     * min of audio and video TS when multiplexing
     * @param length
     * length
     * @return 11
     * @throws IOException
     * I/O exception
     */
    public static int writeTagHeader(OutputStream out, int dataType, long timestamp, int length) throws IOException {
        out.write(dataType);                                                // UB8,         data type
        HandshakeIO.writeUI24(out, length);                                 // UI24,        message length
        HandshakeIO.writeUI24(out, (int) (timestamp & 0xFFFFFF));           // UI24,        timestamp
        out.write((int) (timestamp >> 24 & 0xFF));                          // UI8,         timestamp ext
        out.write(0); out.write(0); out.write(0);                           // UI24,        stream id

        return 11;
    }

    /**
     * Writes trailer of FLV tag.
     *
     * @param bytes
     * bytes to write to
     * @param offset
     * offset to write to
     * @param previousTagSize
     * previous tag size
     */
    public static int writeTagTrailer(byte[] bytes, int offset, int previousTagSize) {
        // The caller supplies the full value here, whereas the stream variant computes 11 +
        // dataSize itself.
        HandshakeIO.writeUI32(bytes, offset, previousTagSize);
        return 4;
    }

    /**
     * Writes trailer of FLV tag into specified output stream.
     *
     * @param out
     * output stream
     * @param dataSize
     * data size without tag header
     * @throws IOException
     * I/O exception
     */
    public static int writeTagTrailer(OutputStream out, int dataSize) throws IOException {
        // Previous-tag-size counts the 11-byte header plus the payload, not the trailer.
        HandshakeIO.writeUI32(out, 11 + dataSize);
        return 4;
    }

    /**
     * Reads out AMF payload.
     *
     * @param in
     * input stream
     * @param length
     * length
     * @throws IOException
     * I/O exception
     * @return array of script data
     */
    public static ScriptData[] readScriptData(InputStream in, int length) throws IOException {
        final ByteArray bytes   = new ByteArray(length);
        new DataInputStream(in).readFully(bytes.array);

        final List<ScriptData> data = new ArrayList<>(4);
        for (ByteArrayInputStream bis = new ByteArrayInputStream(bytes); bis.available() > 0;) {
            // The end marker, an empty name without a type (00 00) and the object end (09), stops
            // parsing.
            bis.mark(3);
            if (bis.read() == 0 && bis.read() == 0 && bis.read() == 9) {
                break;
            }
            bis.reset();

            // A fresh context per name/value pair, so AMF references are not resolved across
            // pairs.
            final TypeRegistry context  = new TypeRegistry();
            final String type           = (String) StreamValueInput.readValue(bis, context, null);

            // An empty name stops parsing too.
            if (type.length() == 0) {
                break;
            }

            Object value = StreamValueInput.readValue(bis, context, null);
            if (value instanceof Map) {
                // Copied into a LinkedHashMap, which keeps the map's iteration order at copy time.
                value = new LinkedHashMap<>((Map) value);
            }

            data.add(new ScriptData(type, value));
        }

        return data.toArray(new ScriptData[data.size()]);
    }

    /**
     * Writes AMF payload.
     *
     * @param out
     * output stream
     * @param scriptData
     * script data
     * @throws IOException
     * I/O exception
     */
    public static void writeScriptData(OutputStream out, ScriptData[] scriptData) throws IOException {
        // One context is shared by every value written in this call.
        final TypeRegistry context  = new TypeRegistry();
        final DataOutputStream dos  = new DataOutputStream(out);

        for (ScriptData data : scriptData) {
            Amf0Output.writeValue(dos, data.name, context, null);

            Amf0Output.writeValue(dos, data.value, context, null);
        }

        // end marker
        out.write(0);
        out.write(0);
        out.write(9);
    }

    /**
     * Static utility; no instances.
     */
    private Flv() {
    }

}
