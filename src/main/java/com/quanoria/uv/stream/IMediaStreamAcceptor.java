/*
 * Defines the sink that receives a stream's media and its final release.
 */
package com.quanoria.uv.stream;

/**
 * Receives the media of a stream: audio, video and notifications, then release.
 */
public interface IMediaStreamAcceptor {

    void onAudioData(MediaData data);

    void onVideoData(MediaData data);

    void onNotify(Object notify);

    void release();
}
