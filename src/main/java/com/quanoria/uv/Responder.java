/*
 * Defines the callback for the outcome of a server call.
 */
package com.quanoria.uv;

import java.util.Map;

/**
 * Receives the answer to a call: the _result value, or the _error status.
 */
public interface Responder {

    void onResult(Object result);

    void onStatus(Map<String, Object> status);
}
