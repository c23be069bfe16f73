package com.quanoria.uv.client.rtmp;

import rtmp.HexParser;

/**
 * Product version and license key.
 */
public final class License {

    /**
     * Returns the product version.
     *
     * @return the product version.
     */
    public final static String getProductVersion() {
        return "1.9.2e";
    }

    /**
     * Sets the license key.
     *
     * @param key to be used.
     */
    public static void setKey(final String key) {
        // The key arrives as hex text and is parsed to bytes here before NetConnection receives
        // it.
        NetConnection.applyKey(HexParser.parseHex(key));
    }

    private License() {
        // this class is not intended to be instantiated
    }
}
