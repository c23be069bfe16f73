/*
 * Test media helpers. flv() runs ffmpeg to make a short FLV of a test picture and tone, and
 * times() lists the timestamps of one tag type in a file. FileSource plays a file through
 * MediaStreamController in real time, passing each audio and video frame to microphone and camera
 * listeners and opening a latch when playback ends. Tests compare times() of a source against a
 * received copy.
 */
package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.IMediaStreamController;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaStreamController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test media: FLV files made by ffmpeg, their tags, and an FLV file played as a camera and a
 * microphone.
 */
public final class Media {

    /**
     * An FLV file of the given seconds of a test picture and tone, made by ffmpeg.
     */
    public static File flv(final String videoCodec, final String audioCodec, final int seconds, final String... extra) throws Exception {
        final File file = File.createTempFile("media", ".flv");
        // Video is 160x120 at 10 frames per second and audio is a 440 Hz mono tone at 22050 Hz,
        // cut to the given length, so 2 s holds about 20 video frames.
        final List<String> command = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=22050",
                "-t", String.valueOf(seconds), "-c:v", videoCodec, "-c:a", audioCodec, "-ar", "22050", "-ac", "1"));
        // Extra options go after the codec options and before the output path, which stays the
        // last argument.
        command.addAll(List.of(extra));
        command.add(file.getPath());
        // inheritIO sends ffmpeg's messages to the test output; any nonzero exit status throws
        // with the whole command line.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + command);
        }
        return file;
    }

    /**
     * The timestamps of the tags of one type, read with Flv through a buffer, which skips less
     * than asked.
     */
    public static long[] times(final File file, final int tagType) throws IOException {
        final List<Long> times = new ArrayList<>();
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            Flv.readHeader(in);
            // The loop body is empty: the callback collects the times, and the loop stops once
            // readTag returns 0 or less.
            while (Flv.readTag(in, new Flv.TagProcessorAdapter() {
                @Override
                public void onTag(final int type, final int size, final long timestamp, final int streamId, final InputStream body) {
                    if (type == tagType) {
                        times.add(timestamp);
                    }
                }
            }) > 0) {
                // next tag
            }
        }
        return times.stream().mapToLong(Long::longValue).toArray();
    }

    /**
     * Plays an FLV file in real time as a camera and a microphone, through FlvFileMediaStream and
     * MediaStreamController.
     */
    public static final class FileSource extends IMediaStreamController.ListenerAdapter implements ICamera, IMicrophone {
        private final List<ICamera.IListener> cameraListeners = new CopyOnWriteArrayList<>();
        private final List<IMicrophone.IListener> microphoneListeners = new CopyOnWriteArrayList<>();
        private final MediaStreamController controller = new MediaStreamController(500, 0, 0);
        /**
         * Opened by the first stop that carries a stream and never closed again, so awaitEnd
         * returns at once after a later play.
         */
        private final CountDownLatch stopped = new CountDownLatch(1);

        /**
         * Waits until the file has been played to its end.
         */
        public boolean awaitEnd(final long time, final TimeUnit unit) throws InterruptedException {
            return stopped.await(time, unit);
        }

        public void play(final File file) throws Exception {
            // The listener is registered before play, so no frame or stop event is missed.
            controller.addListener(this);
            controller.play(new FlvFileMediaStream(file), -1);
        }

        public void addListener(final ICamera.IListener listener) {
            cameraListeners.add(listener);
        }

        public void removeListener(final ICamera.IListener listener) {
            cameraListeners.remove(listener);
        }

        public void addListener(final IMicrophone.IListener listener) {
            microphoneListeners.add(listener);
        }

        public void removeListener(final IMicrophone.IListener listener) {
            microphoneListeners.remove(listener);
        }

        @Override
        public void onAudioData(final long timestamp, final MediaData data) {
            // Copy-on-write lists let listeners be added or removed while this loop runs.
            for (final IMicrophone.IListener listener : microphoneListeners) {
                listener.onAudioData(data);
            }
        }

        @Override
        public void onVideoData(final long timestamp, final MediaData data) {
            for (final ICamera.IListener listener : cameraListeners) {
                listener.onVideoData(data);
            }
        }

        @Override
        public void onStop(final long timestamp, final IMediaStream stream) {
            // A stop with a null stream does not count as the end of the file.
            if (stream != null) {
                stopped.countDown();
            }
        }
    }

    private Media() {
    }
}
