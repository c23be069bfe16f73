/*
 * Runs as the Red5 application that the tests connect to. Clients call its public methods as
 * remote services; it answers them, throws, or calls back into the calling connection. Its nested
 * Scheduler and Handler replace Red5 parts. The scheduler keeps repeating jobs running, and the
 * handler copies every SWF verification reply into the static queue that tests poll. As its own
 * stream filename generator, it maps stream names to .flv files in the media folder it is given.
 */
package com.quanoria.uv.server;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.RTMPHandler;
import org.red5.server.net.rtmp.event.Ping;
import org.red5.server.net.rtmp.event.SWFResponse;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.scheduling.JDKSchedulingService;
import org.red5.server.service.Call;

/**
 * The server-side application of the tests' Red5 server (a test fixture, not library code). It
 * answers calls, calls back into its clients, and keeps its FLV files in one folder.
 */
public class TestApplication extends ApplicationAdapter implements IStreamFilenameGenerator {
    /**
     * The SWF verification replies the clients sent, as Red5 decoded them.
     */
    public static final BlockingQueue<byte[]> SWF_RESPONSES = new LinkedBlockingQueue<>();

    /**
     * Set through setMediaDir. While it is null, new File(null, name) falls back to a path
     * relative to the working directory.
     */
    private String mediaDir;

    /**
     * Red5's scheduler, repeating its repeated jobs: the one of Red5 1.3.17 forgets such a job
     * after its first run, which stalls recording and playback.
     */
    public static final class Scheduler extends JDKSchedulingService {
        @Override
        public String addScheduledJob(final int interval, final IScheduledJob job) {
            // The interval also serves as the delay, so the first run comes after one full
            // interval.
            return addScheduledJobAfterDelay(interval, job, interval);
        }

        @Override
        public String addScheduledJobAfterDelay(final int interval, final IScheduledJob job, final int delay) {
            // getJobName, keyMap and scheduler come from JDKSchedulingService, and the future is
            // stored in keyMap under the returned name.
            final String name = getJobName();
            keyMap.put(name, scheduler.scheduleAtFixedRate(() -> {
                // The catch is needed because a ScheduledExecutorService cancels every later run
                // of a fixed-rate task once one run throws.
                try {
                    job.execute(this);
                } catch (final Exception e) {
                    // as Red5's own jobs do, a failed run does not end the job
                }
            }, delay, interval, TimeUnit.MILLISECONDS));
            return name;
        }
    }

    /**
     * Red5's RTMP handler, keeping the SWF verification replies it receives.
     */
    public static final class Handler extends RTMPHandler {
        @Override
        protected void onPing(final RTMPConnection connection, final Channel channel, final Header source, final Ping ping) {
            // Only SWF replies are recorded, and every ping, recorded or not, still goes on to
            // Red5's own handling.
            if (ping instanceof SWFResponse) {
                SWF_RESPONSES.add(((SWFResponse) ping).getBytes());
            }
            super.onPing(connection, channel, source, ping);
        }
    }

    public void setMediaDir(final String mediaDir) {
        this.mediaDir = mediaDir;
    }

    /**
     * A connection whose first argument is "reject" is refused.
     */
    @Override
    public boolean appConnect(final IConnection connection, final Object[] params) {
        // Null or empty params connect normally; only a first argument equal to "reject" leads to
        // rejectClient.
        if (params != null && params.length > 0 && "reject".equals(params[0])) {
            rejectClient("Rejected by the test application");
        }
        return super.appConnect(connection, params);
    }

    /**
     * Answers with a value computed from the arguments (_result).
     */
    public String describe(final String name, final double count) {
        // The count is doubled and joined in its double form, so describe("rtmpt", 2) returns
        // "rtmpt:4.0".
        return name + ":" + (count * 2);
    }

    /**
     * Always fails, so the caller gets _error.
     */
    public void fail(final String message) {
        throw new IllegalStateException(message);
    }

    /**
     * Calls the client's method with the argument, then reports to the client's onCallChecked
     * whether the call succeeded and what it returned. Red5 hands an _error reply over as the
     * result, so a status object of level "error" counts as a failure.
     */
    public void callClient(final String method, final Object argument) {
        // The connection is read from Red5's thread-local on the calling thread and captured,
        // because the callback runs later and uses it there.
        final IServiceCapableConnection connection = (IServiceCapableConnection) Red5.getConnectionLocal();
        connection.invoke(method, new Object[] { argument }, new IPendingServiceCallback() {
            public void resultReceived(final IPendingServiceCall call) {
                final Object result = call.getResult();
                // Success needs both a success status and a result that is not a map with level
                // "error". For example, a reply of {level: "error", code: ...} gives ok false.
                final boolean ok = call.getStatus() == Call.STATUS_SUCCESS_RESULT
                        && !(result instanceof Map && "error".equals(((Map<?, ?>) result).get("level")));
                // On failure the third argument is null, so the client never receives an error
                // object as a value.
                connection.invoke("onCallChecked", new Object[] { method, ok, ok ? result : null });
            }
        });
    }

    /**
     * Asks the calling client to verify its SWF (ping 26).
     */
    public void requestSwfVerification() {
        ((RTMPConnection) Red5.getConnectionLocal()).ping(new Ping(Ping.PING_SWF_VERIFY));
    }

    /**
     * With no extension given, ".flv" is used.
     */
    public String generateFilename(final IScope scope, final String name, final GenerationType type) {
        return generateFilename(scope, name, ".flv", type);
    }

    public String generateFilename(final IScope scope, final String name, final String extension, final GenerationType type) {
        // The extension is appended only when it is missing, so "clip" and "clip.flv" both become
        // <mediaDir>/clip.flv. Scope and type play no part.
        return new File(mediaDir, name.endsWith(extension) ? name : name + extension).getAbsolutePath();
    }

    /**
     * Tells Red5 that generateFilename already returns absolute paths.
     */
    public boolean resolvesToAbsolutePath() {
        return true;
    }
}
