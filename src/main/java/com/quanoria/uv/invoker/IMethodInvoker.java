/*
 * Defines how the server's calls reach methods of a client object, with the outcome delivered to a
 * callback.
 */
package com.quanoria.uv.invoker;

/**
 * Calls a method of a target object by name, on behalf of the server.
 */
public interface IMethodInvoker {

    /**
     * Receives the outcome of one call.
     */
    interface ICallback {

        void onResult(Object result);

        void onException(Exception e);
    }

    /**
     * The outcome is passed to the callback rather than returned.
     */
    void invoke(Object target, String methodName, ICallback callback, Object... args);
}
