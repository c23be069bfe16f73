/*
 * Integration tests of NetStream against the test server, with ffmpeg-made FLV files played in
 * real time by Media.FileSource. A publisher stream sends what the camera plays, and a player
 * stream on the same or another connection receives it into a Frames or FlvVideo. The tests cover
 * recording and playback timestamps, data messages and track selection, pause, resume and seek,
 * missing streams, the upload bandwidth limit and buffer, and replaying a stream in
 * MediaStreamController. Most waits poll in a bounded loop of short sleeps so that a slow step
 * does not fail the test.
 */
package com.quanoria.uv.client.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.client.rtmp.video.FlvVideo;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.server.Red5Server;

import com.quanoria.uv.client.rtmp.video.AbstractVideo;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.IMediaStreamController;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaStreamController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class NetStreamTest {

    /**
     * Passes a stream's status codes to the queue of events.
     */
    static INetStream.IListener statusTo(final Events events) {
        // Only the code string goes on the queue, so tests can await codes with equals.
        return new INetStream.ListenerAdapter() {
            @Override
            public void onNetStatus(final INetStream stream, final Map<String, Object> info) {
                events.queue.add(info.get("code"));
            }
        };
    }

    /**
     * A stream of the connection publishing what the camera plays, once the server has started
     * it.
     */
    static INetStream publish(final NetConnection connection, final Events events, final Media.FileSource camera, final String name,
            final String mode) throws InterruptedException {
        final INetStream publisher = connection.createNetStream();
        publisher.addEventListener(statusTo(events));
        // Both tracks come from the same FileSource, which serves as camera and microphone.
        publisher.attachCamera(camera, 0);
        publisher.attachAudio(camera);
        publisher.publish(name, mode);
        // RECORD mode is confirmed by RECORD_START and any other mode by PUBLISH_START; await
        // returns null after 15 s without any event, which fails the assertion.
        final String started = INetStream.RECORD.equals(mode) ? INetStream.RECORD_START : INetStream.PUBLISH_START;
        assertEquals(started, events.await(started));
        return publisher;
    }

    /**
     * A video that keeps the time of each frame it gets: the timestamp of a frame that has one,
     * else the time of the one before plus its relative time.
     */
    static final class Frames extends AbstractVideo {
        final List<Long> audio = new CopyOnWriteArrayList<>();
        final List<Long> video = new CopyOnWriteArrayList<>();

        private static void add(final List<Long> times, final MediaData data) {
            // A frame without a timestamp is placed relative to the last one in its list, so each
            // track's first frame must carry a timestamp or the lookup throws; for example, 400
            // followed by rtime 100 gives 500.
            times.add(data.timestamp >= 0 ? data.timestamp : times.get(times.size() - 1) + data.rtime);
        }

        @Override
        public void onAudioData(final MediaData data) {
            add(audio, data);
        }

        @Override
        public void onVideoData(final MediaData data) {
            add(video, data);
        }

        int size() {
            return audio.size() + video.size();
        }

        @Override
        public double time() {
            // Seconds of the latest video frame, or 0 before any: 2500 ms gives 2.5.
            return video.isEmpty() ? 0 : video.get(video.size() - 1) / 1000.0;
        }
    }

    /**
     * The client object of a playing stream.
     */
    public static final class Receiver {
        final Events events = new Events();

        public void onText(final String text) {
            events.queue.add(text);
        }
    }

    /**
     * Red5 writes a recording after the stream has ended: waits until its file stops growing.
     */
    static void awaitRecording(final String name) throws InterruptedException {
        final File file = new File(Red5Server.mediaDir(), name + ".flv");
        long size = -1;
        // Stops once the size is nonzero and unchanged over one 300 ms sleep, or after 100 tries,
        // about 30 s; a timeout returns quietly and leaves the check to the test. For example,
        // sizes 0, 4000, 9000, 9000 end the loop on the fourth look.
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

        final Media.FileSource camera = new Media.FileSource();
        // publish returns only after RECORD_START, so the server is recording before the camera
        // sends its first frame.
        final INetStream publisher = publish(connection, events, camera, "recorded", INetStream.RECORD);
        camera.play(source);
        assertTrue(camera.awaitEnd(20, TimeUnit.SECONDS));
        // Red5 hands recorded media to its file writer every 3 s, and drops what is still queued
        // when the stream closes.
        Thread.sleep(3500);
        publisher.close();
        // Closing the publisher is confirmed by UNPUBLISH_SUCCESS before the connection goes.
        assertEquals(INetStream.UNPUBLISH_SUCCESS, events.await(INetStream.UNPUBLISH_SUCCESS));
        connection.close();
        awaitRecording("recorded");

        final File copy = File.createTempFile("copy", ".flv");
        // The player writes what it receives into the copy file, which is read only after the
        // player, video and connection are closed.
        final FlvVideo video = new FlvVideo(copy.getPath());
        final NetConnection playing = Events.connect(null, events);
        final INetStream player = playing.createNetStream();
        player.addEventListener(statusTo(events));
        player.play(video, "flv:recorded");
        assertEquals(INetStream.PLAY_START, events.await(INetStream.PLAY_START));
        // PLAY_STOP is awaited after PLAY_START, so the whole recording has been played into the
        // copy.
        assertEquals(INetStream.PLAY_STOP, events.await(INetStream.PLAY_STOP));
        player.close();
        video.release();
        playing.close();

        // Data messages, the first of which Red5 can send before any media, lie on the media's
        // timeline of 2 s.
        final long[] data = Media.times(copy, Flv.Tag.TYPE_DATA);
        assertTrue(data.length > 0 && Arrays.stream(data).allMatch(time -> time < 2000), Arrays.toString(data));
        // Red5 starts each track of a recording at 0 and moves the first frames a little.
        for (final int type : new int[] { Flv.Tag.TYPE_AUDIO, Flv.Tag.TYPE_VIDEO }) {
            final long[] expected = Media.times(source, type);
            final long[] received = Media.times(copy, type);
            // Equal counts mean no tag of either track was lost; each timestamp may then differ by
            // at most 15 ms.
            assertEquals(expected.length, received.length, "tags of type " + type);
            for (int i = 0; i < expected.length; i++) {
                assertTrue(Math.abs(expected[i] - received[i]) <= 15, "tag " + i + " of type " + type + ": " + expected[i] + " / " + received[i]);
            }
        }
    }

    @Test
    void playsLiveWithDataMessagesAndChosenTracks() throws Exception {
        final Events events = new Events();
        final NetConnection connection = Events.connect(null, events);
        final Media.FileSource camera = new Media.FileSource();
        // Publisher and player share one connection.
        final INetStream publisher = publish(connection, events, camera, "live", INetStream.LIVE);

        final Frames frames = new Frames();
        final Receiver receiver = new Receiver();
        final INetStream player = connection.createNetStream();
        player.client(receiver);
        // The player is set up before the camera starts sending.
        player.play(frames, "live");
        camera.play(Media.flv("flv1", "nellymoser", 4));
        // Waits up to 100 × 50 ms, so 5 s, for five video frames.
        for (int i = 0; i < 100 && frames.video.size() < 5; i++) {
            Thread.sleep(50);
        }
        assertTrue(frames.audio.size() > 0 && frames.video.size() >= 5, "audio and video arrive");

        publisher.send("onText", "hello");
        // The text sent by the publisher reaches the player's client object as a call to onText.
        assertEquals("hello", receiver.events.next());

        player.receiveVideo(false);
        // 500 ms lets frames already under way arrive; over the next 1000 ms video must stay still
        // while audio grows.
        Thread.sleep(500);
        final int videoFrames = frames.video.size();
        final int audioFrames = frames.audio.size();
        Thread.sleep(1000);
        assertEquals(videoFrames, frames.video.size(), "no more video");
        assertTrue(frames.audio.size() > audioFrames, "audio goes on");
        // The 4 s file must finish playing within 10 s.
        assertTrue(camera.awaitEnd(10, TimeUnit.SECONDS));
        player.close();
        publisher.close();
        connection.close();
    }

    @Test
    void pausesResumesSeeksAndReportsMissingStreams() throws Exception {
        // A 4 s file copied into the server's media directory as vod.flv, played below as
        // "flv:vod".
        Files.copy(Media.flv("flv1", "nellymoser", 4).toPath(), new File(Red5Server.mediaDir(), "vod.flv").toPath());
        final Events events = new Events();
        final NetConnection connection = Events.connect(null, events);
        final Frames frames = new Frames();
        final INetStream player = connection.createNetStream();
        player.addEventListener(statusTo(events));
        player.play(frames, "flv:vod", 0);
        assertEquals(INetStream.PLAY_START, events.await(INetStream.PLAY_START));
        // Polls for up to 5 s until the last video frame is at 2 s or later.
        for (int i = 0; i < 100 && frames.time() < 2; i++) {
            Thread.sleep(50);
        }

        player.pause();
        assertEquals(INetStream.PAUSE_NOTIFY, events.await(INetStream.PAUSE_NOTIFY));
        // 300 ms for frames in flight to land, then a 700 ms window in which nothing may arrive.
        Thread.sleep(300);
        final int paused = frames.size();
        Thread.sleep(700);
        assertEquals(paused, frames.size(), "nothing arrives while paused");
        player.togglePause();
        assertEquals(INetStream.UNPAUSE_NOTIFY, events.await(INetStream.UNPAUSE_NOTIFY));
        final int pausedVideo = frames.video.size();
        // Waits for the first frame after resuming, which is then checked at index pausedVideo.
        for (int i = 0; i < 100 && frames.video.size() == pausedVideo; i++) {
            Thread.sleep(50);
        }
        // from the key frame before the playhead, which is 2 s or more
        assertTrue(frames.video.get(pausedVideo) >= 800, "resumes where it paused: " + frames.video);

        // The seek target is in milliseconds; the newest frame must then be at 2900 ms or more,
        // allowing 100 ms of slack.
        player.seek(3000);
        assertEquals(INetStream.SEEK_NOTIFY, events.await(INetStream.SEEK_NOTIFY));
        final int seekedFrom = frames.video.size();
        for (int i = 0; i < 100 && frames.video.size() == seekedFrom; i++) {
            Thread.sleep(50);
        }
        assertTrue(frames.video.get(frames.video.size() - 1) >= 2900, "playing from 3 s: " + frames.video);
        player.close();

        final INetStream missing = connection.createNetStream();
        missing.addEventListener(statusTo(events));
        missing.play(new Frames(), "missing", 0);
        // A name the server has no file for ends in PLAY_STREAM_NOT_FOUND.
        assertEquals(INetStream.PLAY_STREAM_NOT_FOUND, events.await(INetStream.PLAY_STREAM_NOT_FOUND));
        connection.close();
    }

    @Test
    void limitsTheUploadBandwidthWithoutLosingFrames() throws Exception {
        final Map<String, Object> configuration = new java.util.HashMap<>();
        // With this cap the test expects every frame to arrive, but some of them to wait in the
        // upload buffer first.
        configuration.put(INetConnection.Configuration.MAX_UPLOAD_BANDWIDTH, 40000);
        final Events events = new Events();
        final NetConnection connection = Events.connect(configuration, events);
        final Media.FileSource camera = new Media.FileSource();
        final INetStream publisher = publish(connection, events, camera, "throttled", INetStream.LIVE);
        final Frames frames = new Frames();
        connection.createNetStream().play(frames, "throttled");
        // 500 ms for the play to take hold before the media starts.
        Thread.sleep(500);

        camera.play(Media.flv("flv1", "nellymoser", 2));
        int buffered = 0;
        for (int i = 0; i < 300 && frames.video.size() < 20; i++) {
            // Keeps the largest upload buffer size seen while waiting, for up to 300 × 50 ms, so
            // 15 s.
            buffered = Math.max(buffered, connection.getUploadBufferSize());
            Thread.sleep(50);
        }
        // Two seconds at 10 frames per second make exactly 20 frames, so a lower count would mean
        // frames were dropped.
        assertEquals(20, frames.video.size());
        assertTrue(buffered > 0, "video waits for its share of the bandwidth");

        // A lower cap on a second run of the file makes video pile up in the publisher's buffer.
        connection.setMaxUploadBandwidth(8000);
        camera.play(Media.flv("flv1", "nellymoser", 2));
        Thread.sleep(500);
        assertTrue(publisher.bufferSize() > 0, "video is queued");
        // clearBuffer throws the queued video away; a second later the connection must still
        // answer a call, where "still" with 1 gives "still:2.0".
        publisher.clearBuffer();
        Thread.sleep(1000);
        connection.call("describe", events, "still", 1);
        // await rather than next, since stream status events may already be on the queue.
        assertEquals("still:2.0", events.await("still:2.0"));
        connection.close();
    }

    @Test
    void playingAStreamAgainKeepsOneReader() throws Exception {
        // The controller is driven directly, without a server.
        final MediaStreamController controller = new MediaStreamController(500, 0, 0);
        final AtomicInteger stops = new AtomicInteger();
        controller.addListener(new IMediaStreamController.ListenerAdapter() {
            @Override
            public void onStop(final long timestamp, final IMediaStream stream) {
                // Only stops carrying a stream are counted, as in Media.FileSource.
                if (stream != null) {
                    stops.incrementAndGet();
                }
            }
        });
        final FlvFileMediaStream stream = new FlvFileMediaStream(Media.flv("flv1", "nellymoser", 1));
        controller.play(stream, -1);
        // The same stream is played again with a new limit while the first play runs; one reader
        // shows as exactly one stop.
        controller.play(stream, 60000); // a new time limit
        // Waits up to 5 s for the 1 s file to stop, then 300 ms more so that a second stop would
        // be seen.
        for (int i = 0; i < 100 && stops.get() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(1, stops.get());
        controller.release();
    }
}
