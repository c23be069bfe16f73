/*
 * Checks the times FlvVideo gives to what it passes on to an IMediaStreamAcceptor. Frames are fed
 * with -1 as their second time, and FLV aggregates are built with Flv.writeTag. The tags of an
 * aggregate must land on the running timeline: each keeps its spacing from the other tags but
 * loses the sender's own time. Each test compares the list of times the acceptor recorded. A last
 * test reads the lines LogVideo prints for a few audio and video headers.
 */
package com.quanoria.uv.client.rtmp.video;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FlvVideoTest {

    @Test
    void timesTheTagsOfAnAggregateAfterTheFramesBeforeIt() throws Exception {
        // Both tracks add to one list, so its order is the order in which FlvVideo passed the
        // frames on.
        final List<Long> times = new ArrayList<>();
        final FlvVideo video = new FlvVideo(new IMediaStreamAcceptor() {
            public void onAudioData(final MediaData data) {
                times.add(data.timestamp);
            }

            public void onVideoData(final MediaData data) {
                times.add(data.timestamp);
            }

            public void onNotify(final Object notify) {
            }

            public void release() {
            }
        });
        // By the FLV video tag layout, 0x22 is an inter frame of codec id 2, Sorenson H.263.
        final byte[] frame = { 0x22, 0, 0, 0, 0, 0 };
        video.onVideoData(new MediaDataByteArray(0, 0, new ByteArray(frame.clone())));
        // With -1 as its second time, this frame's 1000 counts from the frame at 0 and is passed
        // on as 1000.
        video.onVideoData(new MediaDataByteArray(1000, -1, new ByteArray(frame.clone())));

        // An aggregate 40 ms later whose tags carry the sender's own times, 5040 and 5080.
        final ByteArrayOutputStream aggregate = new ByteArrayOutputStream();
        Flv.writeTag(aggregate, Flv.Tag.TYPE_VIDEO, 5040, frame, 0, frame.length);
        Flv.writeTag(aggregate, Flv.Tag.TYPE_VIDEO, 5080, frame, 0, frame.length);
        video.onFlvData(new MediaDataByteArray(40, -1, new ByteArray(aggregate.toByteArray())));
        // The first tag lands 40 ms after 1000, at 1040. The second keeps its 40 ms gap from the
        // first (5080 minus 5040), at 1080. The sender's 5040 and 5080 never appear.
        assertEquals(List.of(0L, 1000L, 1040L, 1080L), times);
    }

    /**
     * A FlvVideo that keeps "a" or "v" and the time of each frame it passes on.
     */
    private static FlvVideo timing(final List<String> times) {
        return new FlvVideo(new IMediaStreamAcceptor() {
            public void onAudioData(final MediaData data) {
                times.add("a" + data.timestamp);
            }

            public void onVideoData(final MediaData data) {
                times.add("v" + data.timestamp);
            }

            public void onNotify(final Object notify) {
            }

            public void release() {
            }
        });
    }

    @Test
    void timesBothTracksOfAnAggregateOnOneTimeline() throws Exception {
        final byte[] frame = { 0x22, 0, 0, 0, 0, 0 };
        // In the FLV audio header, the high nibble 2 of 0x2A is MP3, with rate, size and channel
        // bits in the low nibble.
        final byte[] sound = { 0x2A, 0, 0 };
        // Runs once with video as the last frame before the aggregate and once with audio, so the
        // aggregate's start has to follow whichever track came last.
        for (final boolean videoFirst : new boolean[] { true, false }) {
            // Frames at 0, then audio at 980 and video at 1000 (or the other way round), then an
            // aggregate 40 ms after the last of them whose second tag comes 20 ms after its first.
            final List<String> times = new ArrayList<>();
            final FlvVideo video = timing(times);
            video.onAudioData(new MediaDataByteArray(0, 0, new ByteArray(sound.clone())));
            video.onVideoData(new MediaDataByteArray(0, 0, new ByteArray(frame.clone())));
            final ByteArrayOutputStream aggregate = new ByteArrayOutputStream();
            if (videoFirst) {
                video.onAudioData(new MediaDataByteArray(980, -1, new ByteArray(sound.clone())));
                video.onVideoData(new MediaDataByteArray(1000, -1, new ByteArray(frame.clone())));
                // Video at 1000 came last, so the video tag at 5040 becomes 1040 and the audio tag
                // 20 ms later becomes 1060.
                Flv.writeTag(aggregate, Flv.Tag.TYPE_VIDEO, 5040, frame, 0, frame.length);
                Flv.writeTag(aggregate, Flv.Tag.TYPE_AUDIO, 5060, sound, 0, sound.length);
            } else {
                video.onVideoData(new MediaDataByteArray(980, -1, new ByteArray(frame.clone())));
                video.onAudioData(new MediaDataByteArray(1000, -1, new ByteArray(sound.clone())));
                // The mirror case: audio at 1000 came last, so audio 5040 maps to 1040 and video
                // 5060 maps to 1060.
                Flv.writeTag(aggregate, Flv.Tag.TYPE_AUDIO, 5040, sound, 0, sound.length);
                Flv.writeTag(aggregate, Flv.Tag.TYPE_VIDEO, 5060, frame, 0, frame.length);
            }
            video.onFlvData(new MediaDataByteArray(40, -1, new ByteArray(aggregate.toByteArray())));
            assertEquals(videoFirst ? List.of("a0", "v0", "a980", "v1000", "v1040", "a1060")
                    : List.of("a0", "v0", "v980", "a1000", "a1040", "v1060"), times);
        }

        // Relative times after an absolute audio time of 500: video 100 ms later, then an
        // aggregate of video 40 ms after that.
        final List<String> times = new ArrayList<>();
        final FlvVideo video = timing(times);
        // Equal first and second times make this audio frame absolute at 500, the base for the
        // frames after it.
        video.onAudioData(new MediaDataByteArray(500, 500, new ByteArray(sound.clone())));
        video.onVideoData(new MediaDataByteArray(100, -1, new ByteArray(frame.clone())));
        final ByteArrayOutputStream aggregate = new ByteArrayOutputStream();
        Flv.writeTag(aggregate, Flv.Tag.TYPE_VIDEO, 5040, frame, 0, frame.length);
        video.onFlvData(new MediaDataByteArray(40, -1, new ByteArray(aggregate.toByteArray())));
        // The video 100 after the audio at 500 gives 600, and the aggregate 40 after that moves
        // its single tag from 5040 to 640.
        assertEquals(List.of("a500", "v600", "v640"), times);
    }

    @Test
    void logVideoNamesTheCodecAndKindOfEachFrame() {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush puts each printed line into the buffer at once, before the log is split into
        // lines.
        final LogVideo video = new LogVideo(new PrintStream(log, true));
        // The high nibble 6 of 0x6A is Nellymoser in the FLV audio header.
        video.onAudioData(new MediaDataByteArray(0, 0, new ByteArray(new byte[] { 0x6A, 1, 2 })));
        // 0x12 is a key frame (high nibble 1) of codec id 2, Sorenson H.263.
        video.onVideoData(new MediaDataByteArray(0, 0, new ByteArray(new byte[] { 0x12, 1, 2 })));
        // 0xAF is AAC (format 10), and the 0 after it is the AAC packet type of a sequence header,
        // which the log shows as (config).
        video.onAudioData(new MediaDataByteArray(0, 0, new ByteArray(new byte[] { (byte) 0xAF, 0, 0x13, (byte) 0x88 })));
        final String[] lines = log.toString().split("\n");
        // The first number in the brackets matches the payload's length, 3 here and 4 for the AAC
        // frame.
        assertEquals("LogVideo#onAudioData: Nellymoser (id=0) MediaData [3 0 0]", lines[0]);
        assertEquals("LogVideo#onVideoData: H.263 Sorenson (id=0) (key) MediaData [3 0 0]", lines[1]);
        assertEquals("LogVideo#onAudioData: AAC (id=1) (config) MediaData [4 0 0]", lines[2]);
    }
}
