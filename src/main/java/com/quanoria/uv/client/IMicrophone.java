package com.quanoria.uv.client;

import com.quanoria.uv.stream.MediaData;

/**
 * Represents a microphone.
 *
 * @see com.quanoria.uv.client.rtmp.INetStream#attachAudio(IMicrophone)
 */
public interface IMicrophone {

    void addListener(IListener listener);

    void removeListener(IListener listener);

    /**
     * Callback for blocks of audio produced by the microphone.
     */
    public interface IListener {
        /**
         *  This event is dispatched when the microphone has
         *  generated a block of audio.
         *
         *  @see IMicrophone#addListener(IMicrophone.IListener)
         */
        void onAudioData(MediaData audioData);
    }

    /**
     *  No-op implementation of {@link IListener}.
     */
    public class ListenerAdapter implements IListener {
        /**
         * Ignores every block; subclass this and override the method to handle audio.
         */
        public void onAudioData(MediaData audioData) {}
    }
}
