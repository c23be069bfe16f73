/*
 * Prints one line per IVideo callback, prefixed "LogVideo#", to the given stream or to System.out
 * when none is given. Audio and video lines name the codec, a per-track sequence number and
 * whether the payload is configuration data, and video lines also mark key frames, all worked out
 * by MediaDataFactory. onSetDataFrame is not overridden, so it keeps the inherited no-op and is
 * not logged.
 */
package com.quanoria.uv.client.rtmp.video;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.rtmp.MediaDataFactory;
import com.quanoria.uv.stream.MediaData;

import java.io.PrintStream;

/**
 * {@code IVideo} implementation that logs all method calls. Useful for
 * debugging purposes.
 */
public final class LogVideo extends AbstractVideo {

    private final PrintStream out;

    /**
     * Per-track sequence numbers starting at 0; one is taken only when a line is actually printed.
     */
    private int audioCount = 0;
    private int videoCount = 0;

    public LogVideo() {
        this(null);
    }

    public LogVideo(PrintStream out) {
        this.out = (out == null) ? System.out : out;
    }

    public void clear() {
        log("clear");
    }

    @Override
    public void clearPlayBuffer() {
        log("clearPlayBuffer");
    }

    @Override
    public void reset() {
        log("reset");
    }

    @Override
    public void onAudioData(MediaData data) {
        final ByteArray payload = MediaDataFactory.getMediaDataPayload(data);
        // Empty payloads are dropped without a log line and without using a sequence number.
        if (payload.length == 0) {
            return;
        }

        final int codec                     = MediaDataFactory.getAudioCodec(payload);
        final boolean isConfigurationData   = MediaDataFactory.isConfigurationPayload(codec, payload);
        log(
                "onAudioData: " +
                MediaDataFactory.getCodecDescription(codec) +
                " (id=" + (this.audioCount++) + ")" +
                (isConfigurationData ? " (config)" : "") +
                " " +
                data
        );
    }

    @Override
    public void onVideoData(MediaData data) {
        final ByteArray payload = MediaDataFactory.getMediaDataPayload(data);
        if (payload.length == 0) {
            return;
        }

        final int codec                     = MediaDataFactory.getVideoCodec(payload);
        final boolean isConfigurationData   = MediaDataFactory.isConfigurationPayload(codec, payload);
        log(
                "onVideoData: " +
                MediaDataFactory.getCodecDescription(codec) +
                " (id=" + (this.videoCount++) + ")" +
                (isConfigurationData ? " (config)" : "") +
                (MediaDataFactory.isKeyFramePayload(codec, payload) ? " (key)" : "") +
                " " +
                data
        );
    }

    @Override
    public void onFlvData(MediaData data) {
        // Logs only the packet's string form; the tags inside an aggregate packet are not split
        // out.
        log("onFlvData: " + data);
    }

    @Override
    public void onCuePoint(Object parameters) {
        log("onCuePoint: " + parameters);
    }

    @Override
    public void onMetaData(Object parameters) {
        log("onMetaData: " + parameters);
    }

    private void log(String message) {
        this.out.println("LogVideo#" + message);
    }

}
