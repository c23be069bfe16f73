package com.quanoria.uv.client.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.client.rtmp.video.FlvVideo;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.server.Red5Server;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetStreamTest {

    /**
     * Passes a stream's status codes to the queue of events.
     */
    static INetStream.IListener statusTo(final Events events) {
        return new INetStream.ListenerAdapter() {
            @Override
            public void onNetStatus(final INetStream stream, final Map<String, Object> info) {
                events.queue.add(info.get("code"));
            }
        };
    }

    /**
     * Red5 writes a recording after the stream has ended: waits until its file stops growing.
     */
    static void awaitRecording(final String name) throws InterruptedException {
        final File file = new File(Red5Server.mediaDir(), name + ".flv");
        long size = -1;
        for (int i = 0; i < 100 && (file.length() == 0 || file.length() != size); i++) {
            size = file.length();
            Thread.sleep(300);
        }
    }

    @Test
    void publishesAnFlvFileAndPlaysTheRecordingBack() throws Exception {
        final File source = Media.flv("flv1", "nellymoser", 2);
        final Events events = new Events();
        final NetConnection connection = Events.connect(null, events);

        final INetStream publisher = connection.createNetStream();
        publisher.addEventListener(statusTo(events));
        final Media.FileSource camera = new Media.FileSource();
        publisher.attachCamera(camera, 0);
        publisher.attachAudio(camera);
        publisher.publish("recorded", INetStream.RECORD);
        assertEquals(INetStream.RECORD_START, events.await(INetStream.RECORD_START));
        camera.play(source);
        assertTrue(camera.stopped.await(20, TimeUnit.SECONDS));
        // Red5 hands recorded media to its file writer every 3 s, and drops what is still queued
        // when the stream closes.
        Thread.sleep(3500);
        publisher.close();
        assertEquals(INetStream.UNPUBLISH_SUCCESS, events.await(INetStream.UNPUBLISH_SUCCESS));
        connection.close();
        awaitRecording("recorded");

        final File copy = File.createTempFile("copy", ".flv");
        final FlvVideo video = new FlvVideo(copy.getPath());
        final NetConnection playing = Events.connect(null, events);
        final INetStream player = playing.createNetStream();
        player.addEventListener(statusTo(events));
        player.play(video, "flv:recorded");
        assertEquals(INetStream.PLAY_START, events.await(INetStream.PLAY_START));
        assertEquals(INetStream.PLAY_STOP, events.await(INetStream.PLAY_STOP));
        player.close();
        video.release();
        playing.close();

        // Red5 starts each track of a recording at 0 and moves the first frames a little.
        for (final int type : new int[] { Flv.Tag.TYPE_AUDIO, Flv.Tag.TYPE_VIDEO }) {
            final long[] expected = Media.times(source, type);
            final long[] received = Media.times(copy, type);
            assertEquals(expected.length, received.length, "tags of type " + type);
            for (int i = 0; i < expected.length; i++) {
                assertTrue(Math.abs(expected[i] - received[i]) <= 15, "tag " + i + " of type " + type + ": " + expected[i] + " / " + received[i]);
            }
        }
    }
}
