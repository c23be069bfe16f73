/*
 * Names the AMF versions a connection can use.
 */
package com.quanoria.uv;

/**
 * The Action Message Format version used to encode calls and data.
 */
public enum ObjectEncoding {
    AMF0,
    AMF3
}
