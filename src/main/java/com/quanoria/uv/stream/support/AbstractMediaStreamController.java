/*
 * Holds a controller's listeners and gives subclasses one fire method per event, each calling
 * every current listener in turn. An exception from a listener ends that loop, so later listeners
 * miss the event.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.IMediaStreamController;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the listeners of a media stream controller and fires its events to them.
 */
public abstract class AbstractMediaStreamController implements IMediaStreamController {
    /**
     * Adding a listener twice keeps one copy. Each fire loop walks a snapshot, so listeners may
     * add or remove listeners while an event is being delivered. One removed during a loop still
     * receives that event.
     */
    private final CopyOnWriteArraySet<IListener> listeners = new CopyOnWriteArraySet<IListener>();

    public void addListener(final IListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final IListener listener) {
        listeners.remove(listener);
    }

    /**
     * Drops all listeners.
     */
    public void release() {
        // Clearing does not send onRelease. A subclass that wants listeners to hear the release
        // must call fireOnRelease first.
        listeners.clear();
    }

    protected final void fireOnStart(final long timestamp, final IMediaStream stream) {
        for (final IListener listener : listeners) {
            listener.onStart(timestamp, stream);
        }
    }

    protected final void fireOnAudioData(final long timestamp, final MediaData data) {
        for (final IListener listener : listeners) {
            listener.onAudioData(timestamp, data);
        }
    }

    protected final void fireOnVideoData(final long timestamp, final MediaData data) {
        for (final IListener listener : listeners) {
            listener.onVideoData(timestamp, data);
        }
    }

    protected final void fireOnTimeout(final long timestamp, final IMediaStream stream, final long time) {
        for (final IListener listener : listeners) {
            listener.onTimeout(timestamp, stream, time);
        }
    }

    protected final void fireOnException(final long timestamp, final IMediaStream stream, final Exception error) {
        for (final IListener listener : listeners) {
            listener.onException(timestamp, stream, error);
        }
    }

    protected final void fireOnStop(final long timestamp, final IMediaStream stream) {
        for (final IListener listener : listeners) {
            listener.onStop(timestamp, stream);
        }
    }

    protected final void fireOnRelease(final long timestamp) {
        for (final IListener listener : listeners) {
            listener.onRelease(timestamp);
        }
    }
}
