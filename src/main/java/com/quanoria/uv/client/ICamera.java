package com.quanoria.uv.client;

import com.quanoria.uv.stream.MediaData;

/**
 * Represents a video camera.
 *
 * @see com.quanoria.uv.client.rtmp.INetStream#attachCamera(ICamera, int)
 */
public interface ICamera {

    void addListener(IListener listener);

    void removeListener(IListener listener);

    /**
     * Callbacks for blocks of media from the camera; every implementation must supply both
     * methods.
     */
    public interface IListener {
        /**
         *  This event is dispatched when the camera has
         *  generated a block of video.
         *
         *  @see ICamera#addListener(ICamera.IListener)
         */
        void onVideoData(MediaData videoData);

        /**
         *  This event is dispatched when the camera has
         *  generated a block of FLV video.
         *
         *  @see ICamera#addListener(ICamera.IListener)
         */
        void onFlvData(MediaData flvData);
    }

    /**
     *  No-op implementation of {@link IListener}.
     */
    public class ListenerAdapter implements IListener {

        /**
         * The empty bodies let a subclass override just one of the two callbacks.
         */
        public void onVideoData(MediaData videoData) {}

        public void onFlvData(MediaData flvData) {}
    }
}
