/*
 * Holds integer identifiers for data-track codecs.
 */
package com.quanoria.uv.media.core;

public final class DataCodec {
    public static final int UNKNOWN          = -1;
    public static final int AMF              = 33554433;

    private DataCodec() {
    }
}
