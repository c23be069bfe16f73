package com.quanoria.uv.client.rtmp.video;

/**
 * A video that ignores everything it receives.
 */
public final class EmptyVideo extends AbstractVideo {
}
