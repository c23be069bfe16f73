package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The MediaStreamController class provides the API for implementing
 * a paced media stream.
 *
 */
public final class MediaStreamController extends AbstractMediaStreamController {

    /**
     * A limit of 0 stops delivery as soon as audio or video time passes 0. play replaces it on
     * every call.
     */
    private AtomicLong timeLimit = new AtomicLong(0);
    private AtomicInteger bufferTime = new AtomicInteger(500);
    private AtomicInteger audioDelay = new AtomicInteger(0);
    private AtomicInteger videoDelay = new AtomicInteger(0);
    private AtomicInteger timeout = new AtomicInteger(5000);
    /**
     * Gap in ms given to the first frame of each stream after the first, so back-to-back streams
     * do not share a timestamp.
     */
    private AtomicInteger firstMediaFrameRtime = new AtomicInteger(100);
    private ScheduledExecutorService scheduler = null;
    private boolean ownsScheduler = false;
    private long startTime = 0;
    private ScheduledFuture<?> scheduledTask = null;
    private IMediaStream currentStream = null;
    private StreamRelay currentRelay = null;

    /**
     * Creates media stream controller with default parameters
     */
    public MediaStreamController() {
        // These defaults differ from the field initial values: 1000 ms audio and video delay, not
        // 0.
        this(500, 1000, 1000);
    }

    /**
     * Creates media stream controller with the specified parameters
     * 
     * @param bufferTime
     *            the length of the media stream buffer (in
     *            milliseconds)
     * @param audioDelay
     *            the audio delay (in milliseconds)
     * @param videoDelay
     *            the video delay (in milliseconds)
     */
    public MediaStreamController(int bufferTime, int audioDelay, int videoDelay) {
        this(bufferTime, audioDelay, videoDelay, null);
    }

    /**
     * Creates media stream controller with the specified parameters
     * 
     * @param bufferTime
     *            the length of the media stream buffer (in
     *            milliseconds)
     * @param audioDelay
     *            the audio delay (in milliseconds)
     * @param videoDelay
     *            the video delay (in milliseconds)
     * @param scheduler
     *            the scheduler used for audio and video delays
     */
    public MediaStreamController(int bufferTime, int audioDelay, int videoDelay, ScheduledExecutorService scheduler) {
        this.bufferTime.set(bufferTime);
        setAudioDelay(audioDelay);
        setVideoDelay(videoDelay);
        setScheduler(scheduler);
    }

    /**
     * Sets the audio delay.
     * 
     * @param audioDelay
     *            the audio delay (in milliseconds)
     */
    public void setAudioDelay(int audioDelay) {
        this.audioDelay.set(audioDelay);
    }
    
    /**
     * Sets first media frame rtime. It is used when multiple streams are played in sequence
     * for the first frame of each stream after the first one.
     * @param firstMediaFrameRtime 
     */
    public void setFirstMediaFrameRtime(int firstMediaFrameRtime){
        this.firstMediaFrameRtime.set(firstMediaFrameRtime);
    }

    /**
     * Sets the video delay.
     * 
     * @param videoDelay
     *            the video delay (in milliseconds)
     */
    public void setVideoDelay(int videoDelay) {
        this.videoDelay.set(videoDelay);
    }

    /**
     * Sets the transmission timeout.
     * 
     * @param timeout
     *            the timeout (in milliseconds)
     */
    public void setTimeout(int timeout) {
        this.timeout.set(timeout);
    }

    /**
     * Sets a scheduler used for audio and video delays.
     * 
     * The controller will create its own scheduler with default
     * parameters if the scheduler is <code>null</code>.
     * 
     * @param scheduler
     *            the scheduler
     */
    public void setScheduler(ScheduledExecutorService scheduler) {
        // A scheduler created here before is not used any more.
        if (ownsScheduler) {
            this.scheduler.shutdown();
        }
        this.scheduler = scheduler == null ? Executors.newSingleThreadScheduledExecutor() : scheduler;
        // Only a scheduler created here is shut down on release. A caller-supplied one stays
        // running.
        this.ownsScheduler = scheduler == null;
    }

    @Override
    public void play(IMediaStream stream, long timeLimit) {
        // The clock starts on the first play and is shared by all later streams, so elapsed times
        // keep rising across a sequence.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }

        // A negative limit means no limit.
        this.timeLimit.set(timeLimit < 0 ? Long.MAX_VALUE : timeLimit);

        // A null stream only updates the time limit.
        if (stream == null) {
            return;
        }

        // Before the first stream, listeners get an onStart with a null stream.
        if (currentStream == null) {
            fireOnStart(getElapsedTime(), null);
        }

        // A later play of the same stream replaces its task rather than adding a second one.
        cancelScheduledTask();

        if (currentStream != stream) {
            currentStream = stream;
            // Chaining the previous relay lets the first frames of the new stream be offset to
            // close the audio/video gap the old one ended with.
            currentRelay = new StreamRelay(currentRelay);

            fireOnStart(getElapsedTime(), stream);
        }

        // Every 50 ms, reads ahead until bufferTime of media is queued. Once reading ends, it
        // stops only after the last queued send has run.
        scheduledTask = scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                long time = System.currentTimeMillis();

                while (canRetrieve(currentRelay, MediaStreamController.this.timeLimit.get(), bufferTime.get(), time)) {
                    // A false result means end of stream or a failure. Either way reading stops
                    // for this pass.
                    if (!stream.retrieve(currentRelay)) {
                        break;
                    }
                }

                if (!currentRelay.isFinished()) {
                    return;
                }

                // check for end of stream
                if (currentRelay.hasError() || currentRelay.isStalled(timeout.get())) {
                    // let exception listener handle this situation
                    return;
                }

                cancelScheduledTask();

                fireOnStop(getElapsedTime(), stream);
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void release() {
        cancelScheduledTask();

        if (ownsScheduler && scheduler != null) {
            scheduler.shutdown();
        }

        // onStop always fires with a null stream here, even if no stream was played, and comes
        // before onRelease.
        fireOnStop(getElapsedTime(), null);
        fireOnRelease(getElapsedTime());

        super.release();
    }

    private final long getElapsedTime() {
        return startTime <= 0 ? 0 : System.currentTimeMillis() - startTime;
    }

    private void cancelScheduledTask() {
        if (scheduledTask != null) {
            // false lets a pass already running finish rather than interrupting it mid-read.
            scheduledTask.cancel(false);
        }
        scheduledTask = null;
    }

    /**
     * True while neither track has passed timeLimit and the next send is less than bufferTime
     * ahead of time.
     */
    private final boolean canRetrieve(StreamRelay relay, long timeLimit, long bufferTime, long time) {
        // end of stream
        if (relay.getAudioTime() > timeLimit) {
            return false;
        }

        if (relay.getVideoTime() > timeLimit) {
            return false;
        }

        // stream time stamp is less buffer time ahead of current time
        if (relay.getNextSendTime() - time < bufferTime) {
            return true;
        }

        return false;
    }

    /**
     * Rebases one stream's frames onto a local timeline and schedules each send at start time +
     * media time + delay.
     */
    class StreamRelay extends IMediaStream.ListenerAdapter implements IMediaStream.IListener {

        private final StreamRelay previous;

        private long audioStartTime = 0;
        private long audioTime = 0;

        private long videoStartTime = 0;
        private long videoTime = 0;
        private long nextSendTime = 0;

        private ScheduledFuture<?> pendingTask = null;
        private Exception error = null;
        private long lastTimeout = 0;

        public StreamRelay(StreamRelay previous) {
            this.previous = previous;
        }

        public final long getAudioTime() {
            return audioTime;
        }

        public final long getVideoTime() {
            return videoTime;
        }

        public final long getNextSendTime() {
            return nextSendTime;
        }

        public boolean isFinished() {
            // Audio and video share one pending task, so only the most recently scheduled send is
            // checked.
            return pendingTask == null ? true : pendingTask.isDone();
        }

        public boolean hasError() {
            return error != null;
        }

        public boolean isStalled(long timeout) {
            // True once a timeout was reported more than timeout ms after the last scheduled send
            // time.
            return nextSendTime + timeout < lastTimeout;
        }

        @Override
        public void onAudioData(final MediaData audioData) {
            long time = System.currentTimeMillis();
            int delay = audioDelay.get();

            if (audioStartTime == 0) {
                audioStartTime = time;
                audioTime = 0;

                // A following stream's first audio frame gets firstMediaFrameRtime plus how far
                // audio lagged video at the end of the previous stream. Example: previous video
                // 10000, audio 9800, setting 100 gives rtime 300.
                if (previous != null) {
                    audioData.rtime = firstMediaFrameRtime.get();

                    if (previous.videoTime > previous.audioTime) {
                        audioData.rtime += (previous.videoTime - previous.audioTime);
                    }
                }

            } else {
                audioTime += audioData.rtime;
            }

            // The frame's timestamp is rewritten to the relay's own audio timeline, starting at 0.
            audioData.timestamp = audioTime;

            // Example: delay 1000, start 10000, audioTime 400, now 10200 gives 1199 ms. Late
            // frames clamp to 0 and go out at once.
            long sendDelay = Math.max(delay + audioStartTime + audioTime - time - 1, 0);

            pendingTask = scheduler.schedule(new Runnable() {
                public void run() {
                    fireOnAudioData(getElapsedTime(), audioData);
                }
            }, sendDelay, TimeUnit.MILLISECONDS);

            // Without the clamp this equals audioStartTime + audioTime - 1. In the example above
            // it is 10399, which canRetrieve compares with bufferTime.
            nextSendTime = time + ((int) sendDelay - delay);                
        }

        @Override
        public void onVideoData(final MediaData videoData) {
            long time = System.currentTimeMillis();
            int delay = videoDelay.get();

            if (videoStartTime == 0) {
                videoStartTime = time;
                videoTime = 0;

                if (previous != null) {
                    // Same alignment as audio, but adds how far video lagged audio in the previous
                    // stream.
                    videoData.rtime = firstMediaFrameRtime.get();

                    if (previous.videoTime < previous.audioTime) {
                        videoData.rtime += (previous.audioTime - previous.videoTime);
                    }
                }

            } else {
                videoTime += videoData.rtime;
            }

            videoData.timestamp = videoTime;

            // Same formula as audio, but using the video delay and the video timeline.
            long sendDelay = Math.max(delay + videoStartTime + videoTime - time - 1, 0);

            pendingTask = scheduler.schedule(new Runnable() {
                public void run() {
                    fireOnVideoData(getElapsedTime(), videoData);
                }
            }, sendDelay, TimeUnit.MILLISECONDS);

            nextSendTime = time + ((int) sendDelay - delay);
        }

        /**
         * End of stream needs no action here. The pacing task notices it when retrieve returns
         * false.
         */
        @Override
        public void onEnd(long timestamp) {
        }

        @Override
        public void onException(long timestamp, Exception error) {
            // Keeps the task from firing onStop for this stream.
            this.error = error;
            fireOnException(timestamp, currentStream, error);
        }

        @Override
        public void onTimeout(long timestamp, long time) {
            // Wall-clock time of the report, which isStalled compares against nextSendTime.
            lastTimeout = System.currentTimeMillis();
            fireOnTimeout(timestamp, currentStream, time);
        }
    }
}
