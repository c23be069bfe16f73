/*
 * Tests FLV reading and writing, codec header parsing and a few byte and bit helpers, mostly on
 * files that Media.flv makes with ffmpeg. ffprobe is the outside reference for tag times.
 * firstPayload pulls out a tag body through Flv.readTag. media replays a file through
 * FlvFileMediaStream and gathers both the media and the exceptions it reports. Running these tests
 * needs ffmpeg and ffprobe on the PATH.
 */
package com.quanoria.uv.fformat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.rtmp.Media;
import com.quanoria.uv.client.rtmp.MediaDataFactory;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.FlvFileMediaStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import rtmp.AacHeaders;
import rtmp.BitStreamReader;
import rtmp.CodecInfo;
import rtmp.FlvWriter;

class FlvTest {

    /**
     * The timestamps of one kind of packet ("audio" or "video"), as ffprobe reads them.
     */
    static long[] ffprobe(final File file, final String kind) throws Exception {
        // -show_entries with csv=p=0 prints one line per packet: its codec type, then its pts,
        // such as video,40.
        final Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_packets", "-show_entries", "packet=codec_type,pts",
                "-of", "csv=p=0", file.getPath()).start();
        final List<Long> times = new ArrayList<>();
        // The output is read to its end before waitFor, so ffprobe is not left blocked writing
        // into a full pipe.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                final String[] fields = line.split(",");
                // Packets of the other type are skipped, so the result holds one track's times in
                // file order.
                if (fields[0].equals(kind)) {
                    times.add(Long.parseLong(fields[1]));
                }
            }
        }
        process.waitFor();
        return times.stream().mapToLong(Long::longValue).toArray();
    }

    /**
     * The payload of the first tag of the type.
     */
    static byte[] firstPayload(final File file, final int tagType) throws Exception {
        // A one-element array lets the anonymous processor store the body it finds.
        final byte[][] payload = new byte[1][];
        try (InputStream in = new FileInputStream(file)) {
            Flv.readHeader(in);
            // Stops at the first tag of the wanted type, or when readTag returns zero or less; if
            // no such tag exists, the result is null.
            while (payload[0] == null && Flv.readTag(in, new Flv.TagProcessorAdapter() {
                @Override
                public void onTag(final int type, final int size, final long timestamp, final int streamId, final InputStream body) throws java.io.IOException {
                    if (type == tagType) {
                        // readNBytes gathers the whole body even when the stream hands it over in
                        // parts.
                        payload[0] = body.readNBytes(size);
                    }
                }
            }) > 0) {
                // next tag
            }
        }
        return payload[0];
    }

    /**
     * The media of an FLV file, read through FlvFileMediaStream.
     */
    static List<MediaData> media(final File file, final List<Exception> errors) throws Exception {
        final List<MediaData> media = new ArrayList<>();
        final FlvFileMediaStream stream = new FlvFileMediaStream(file);
        final IMediaStream.ListenerAdapter listener = new IMediaStream.ListenerAdapter() {
            @Override
            public void onAudioData(final MediaData data) {
                media.add(data);
            }

            @Override
            public void onVideoData(final MediaData data) {
                media.add(data);
            }

            @Override
            public void onException(final long timestamp, final Exception error) {
                // Errors are kept rather than thrown, so callers can count them once reading has
                // stopped.
                errors.add(error);
            }
        };
        // Each retrieve hands tags to the listener; the loop ends when retrieve returns false, and
        // the stream is released after it.
        while (stream.retrieve(listener)) {
            // next tag
        }
        stream.release();
        return media;
    }

    @Test
    void readsTheTagsFfprobeSeesAndTheScriptDataItWrites() throws Exception {
        final File file = Media.flv("flv1", "nellymoser", 2);
        // Media.times has to match ffprobe's pts tag for tag, for both tracks.
        assertArrayEquals(ffprobe(file, "audio"), Media.times(file, Flv.Tag.TYPE_AUDIO));
        assertArrayEquals(ffprobe(file, "video"), Media.times(file, Flv.Tag.TYPE_VIDEO));

        final Map<String, Object> metadata = Map.of("width", 320, "title", "mine");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Flv.writeScriptData(out, new Flv.ScriptData[] { new Flv.ScriptData("onMetaData", metadata) });
        // The data comes in two reads, as from a network stream.
        final byte[] written = out.toByteArray();
        // SequenceInputStream returns at most what its current stream holds on one read. The first
        // read therefore yields only 8 bytes, and readScriptData has to keep reading until it has
        // written.length bytes.
        final Flv.ScriptData[] read = Flv.readScriptData(new SequenceInputStream(new ByteArrayInputStream(written, 0, 8),
                new ByteArrayInputStream(written, 8, written.length - 8)), written.length);
        assertEquals(1, read.length);
        assertEquals("onMetaData", read[0].name);
        // The map comes back equal, with both its number entry and its string entry.
        assertEquals(metadata, read[0].value);
    }

    @Test
    void readsCodecDetails() throws Exception {
        // 192x128: whole macroblocks, and a size H.263 has no code for
        final int size = (192 << 16) | 128;
        final File avc = Media.flv("libx264", "aac", 1, "-s", "192x128", "-pix_fmt", "yuv420p", "-g", "2");
        final byte[] aac = firstPayload(avc, Flv.Tag.TYPE_AUDIO);
        assertEquals(AudioCodec.AAC, MediaDataFactory.getAudioCodec(new ByteArray(aac)));
        assertTrue(MediaDataFactory.isConfigurationPayload(AudioCodec.AAC, new ByteArray(aac)));
        // An FLV AAC body starts with the audio header byte and the AAC packet type, so the config
        // begins at index 2. The expected value has 1 in its top byte and 22050 below it.
        assertEquals((1 << 24) | 22050, AudioCodec.getMp4aInfo(Arrays.copyOfRange(aac, 2, aac.length)));
        final byte[] h264 = firstPayload(avc, Flv.Tag.TYPE_VIDEO);
        assertEquals(VideoCodec.H264, MediaDataFactory.getVideoCodec(new ByteArray(h264)));
        assertTrue(MediaDataFactory.isKeyFramePayload(VideoCodec.H264, new ByteArray(h264)));
        // An FLV AVC body has a codec byte, a packet type and three bytes of composition time
        // before the decoder configuration, hence offset 5.
        assertEquals(size, VideoCodec.getH264Info(Arrays.copyOfRange(h264, 5, h264.length)));

        final File sorenson = Media.flv("flv1", "libmp3lame", 1, "-s", "192x128");
        final byte[] mp3 = firstPayload(sorenson, Flv.Tag.TYPE_AUDIO);
        assertEquals(AudioCodec.MP3, MediaDataFactory.getAudioCodec(new ByteArray(mp3)));
        // MP3 data follows the single FLV audio header byte, hence offset 1; the Sorenson H.263
        // body below likewise starts after its one header byte.
        assertEquals((1 << 24) | 22050, AudioCodec.getMp3Info(Arrays.copyOfRange(mp3, 1, mp3.length)));
        final byte[] h263 = firstPayload(sorenson, Flv.Tag.TYPE_VIDEO);
        assertEquals(VideoCodec.H263_SORENSON, MediaDataFactory.getVideoCodec(new ByteArray(h263)));
        assertEquals(size, VideoCodec.getH263SorensonInfo(Arrays.copyOfRange(h263, 1, h263.length)));

        final File vp8 = File.createTempFile("vp8", ".ivf");
        // libvpx output is written as IVF, and the run has to exit with 0 before the file is read.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=192x128:rate=10", "-t", "1",
                "-c:v", "libvpx", "-f", "ivf", vp8.getPath()).inheritIO().start().waitFor());
        final byte[] ivf = Files.readAllBytes(vp8.toPath());
        // IVF has a 32-byte file header and a 12-byte header per frame, so the first VP8 frame
        // starts at byte 44.
        assertEquals(size, VideoCodec.getVp8Info(Arrays.copyOfRange(ivf, 32 + 12, ivf.length)));
    }

    @Test
    void convertsAndPacksCodecDataWhole() throws Exception {
        // Start codes turned into NAL sizes in a slice that starts inside its array.
        final byte[] nals = { 9, 9, 9, 0, 0, 0, 1, 0x65, 1, 0, 0, 0, 1, 0x41, 2, 3 };
        // The ByteArray starts at index 3, so the leading 9s have to stay untouched.
        VideoCodec.replaceH26400000001WithNalSize(new ByteArray(nals, 3, nals.length - 3));
        // Each 0 0 0 1 becomes the big-endian length of the NAL unit after it. 0x65 1 is 2 bytes
        // and 0x41 2 3 is 3 bytes, giving 0 0 0 2 and 0 0 0 3.
        assertArrayEquals(new byte[] { 9, 9, 9, 0, 0, 0, 2, 0x65, 1, 0, 0, 0, 3, 0x41, 2, 3 }, nals);

        // MP3 frames of 22 kHz and AAC at the lowest rate of the table (index 12, 7350 Hz).
        assertEquals(4608000 / 22050, AacHeaders.getFrameSize(0x28, null, 0));
        assertEquals(1024000 / 7350, AacHeaders.getFrameSize(0xA0, new byte[] { 0x06, 0x08 }, 0));

        // A video header written at 7 is read back from 0.
        final byte[] header = new byte[7 + 35];
        CodecInfo.writeHeader(header, 7, new CodecInfo.VideoHeader(320, 240, 500000, 1, 2, 30, 1, 90, 3000));
        final CodecInfo.VideoHeader read = CodecInfo.readVideoHeader(header, 0);
        // All nine fields come back as they were written, in constructor order.
        assertArrayEquals(new int[] { 320, 240, 500000, 1, 2, 30, 1, 90, 3000 }, new int[] { read.width, read.height, read.bitRate,
            read.profile, read.level, read.timeScaleNum, read.timeScaleDen, read.frameCount, read.duration });

        // The last bits and bytes of a buffer can be read.
        final BitStreamReader bits = new BitStreamReader(new byte[] { (byte) 0x81 });
        int value = 0;
        for (int i = 0; i < 8; i++) {
            // Bits are shifted in high first, so 1 0 0 0 0 0 0 1 rebuilds 0x81, and the eighth
            // read reaches the last bit of a one-byte buffer.
            value = value << 1 | bits.readBit();
        }
        assertEquals(0x81, value);
        assertEquals(0x42, new BitStreamReader(new byte[] { 0x42 }).readBits(8));
        assertEquals(0x24, new BitStreamReader(new byte[] { 0x24 }).readByte());

        // An H.264 end of sequence whose stream gives it in two reads.
        final byte[] payload = { 0x17, 2, 0, 0, 0, 0 };
        // In FLV, 0x17 is an H.264 key frame and packet type 2 is an end of sequence. read() hands
        // out the first byte, then the other five.
        final MediaData split = new MediaData(0, 0) {
            public int size() {
                return payload.length;
            }

            public int tag() {
                return payload[0];
            }

            public InputStream read() {
                return new SequenceInputStream(new ByteArrayInputStream(payload, 0, 1), new ByteArrayInputStream(payload, 1, 5));
            }

            public int write(final OutputStream output, final int offset, final int length) {
                return 0;
            }
        };
        final ByteArray whole = MediaDataFactory.getMediaDataPayload(split);
        // The returned ByteArray may start at an offset, so only its offset-to-length window is
        // compared.
        assertArrayEquals(payload, Arrays.copyOfRange(whole.array, whole.offset, whole.offset + whole.length));
        final File ended = File.createTempFile("ended", ".flv");
        final FlvWriter writer = new FlvWriter(ended, false, 0);
        writer.onVideoData(split);
        writer.release();
        // A length of 0 shows that when this tag is all it gets, the writer puts nothing into the
        // file, not even a header.
        assertEquals(0, ended.length(), "the end of sequence is not written");
    }

    @Test
    void writesAndAppendsOneStream() throws Exception {
        final List<Exception> errors = new ArrayList<>();
        final List<MediaData> media = media(Media.flv("flv1", "nellymoser", 1), errors);
        final File copy = File.createTempFile("copy", ".flv");
        // The first pass overwrites copy, and the second pass appends the same media after it.
        for (final boolean append : new boolean[] { false, true }) {
            final FlvWriter writer = new FlvWriter(copy, append, 0);
            for (final MediaData data : media) {
                // The upper nibble of an FLV audio header is the sound format, and 6 is
                // Nellymoser, the only audio in this file; every other tag goes to video.
                if (data.tag() >> 4 == 6) {
                    writer.onAudioData(data);
                } else {
                    writer.onVideoData(data);
                }
            }
            writer.release();
        }
        final long[] video = ffprobe(copy, "video");
        final long[] written = Media.times(copy, Flv.Tag.TYPE_VIDEO);
        assertArrayEquals(video, written);
        // Ten video tags per pass, so twenty in all.
        assertEquals(2 * 10, video.length);
        // The first appended frame has to come after the first pass's last one, so appending
        // continues the timeline rather than restarting it.
        assertTrue(video[10] > video[9], Arrays.toString(video));
        assertTrue(errors.isEmpty());
    }

    @Test
    void passesEmptyTagsOnAndEndsATruncatedFileInAnError() throws Exception {
        final byte[] whole = Files.readAllBytes(Media.flv("flv1", "nellymoser", 1).toPath());
        final File truncated = File.createTempFile("truncated", ".flv");
        // Cutting off the last 100 bytes leaves the final part of the file incomplete.
        Files.write(truncated.toPath(), Arrays.copyOf(whole, whole.length - 100));
        final List<Exception> errors = new ArrayList<>();
        assertFalse(media(truncated, errors).isEmpty());
        // The tags before the cut still arrive, and the cut ends the stream with exactly one
        // exception.
        assertEquals(1, errors.size());

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header flags both audio and video, followed by an audio tag with no body at 0 and a
        // two-byte video tag at 40.
        Flv.writeHeader(out, new Flv.Header(true, true));
        Flv.writeTag(out, Flv.Tag.TYPE_AUDIO, 0, new byte[0], 0, 0);
        Flv.writeTag(out, Flv.Tag.TYPE_VIDEO, 40, new byte[] { 0x22, 0 }, 0, 2);
        final File empty = File.createTempFile("empty", ".flv");
        Files.write(empty.toPath(), out.toByteArray());
        final List<MediaData> media = media(empty, errors);
        // errors still holds the exception from the truncated file, so a count of 1 means the
        // empty tag raised none.
        assertEquals(1, errors.size());
        // The empty audio tag is passed on with size 0, ahead of the two-byte video tag.
        assertEquals(List.of(0, 2), List.of(media.get(0).size(), media.get(1).size()));
    }
}
