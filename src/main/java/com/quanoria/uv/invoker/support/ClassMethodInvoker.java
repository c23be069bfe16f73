/*
 * Dispatches a call by name to an Invoker added through register, running it on the executor or,
 * when that is null, directly on the calling thread. Results and failures reach the caller only
 * through the callback; when the callback is null, both are dropped.
 */
package com.quanoria.uv.invoker.support;

import com.quanoria.uv.invoker.IMethodInvoker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class ClassMethodInvoker
    implements IMethodInvoker
{
    private final      Executor            executor;

    /**
     * Keyed by exact method name; registering the same name again replaces the earlier Invoker.
     */
    private final Map<String, Invoker> invokers;

    public ClassMethodInvoker(final Executor executor) {
        this.executor   = executor;
        this.invokers   = new HashMap<String, Invoker>(8);
    }

    @Override
    public void invoke(final Object target, final String methodName, final ICallback callback, final Object... args) {
        final Runnable command = new Runnable() {
            @Override
            public void run() {
                // The lookup happens when the command runs, so with an executor it also sees
                // registrations made after invoke returned.
                final Invoker invoker = invokers.get(methodName);
                if (invoker == null) {
                    if (callback != null) {
                        callback.onException(new Exception("The method doesn't exist!"));
                    }
                    return;
                }
                try {
                    // onResult is inside the try, so an exception thrown by the callback itself is
                    // passed back to onException.
                    final Object result = invoker.invoke(target, args);
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
                catch (Exception e) {
                    if (callback != null) {
                        callback.onException(e);
                    }
                }
            }
        };
        if (this.executor == null) {
            command.run();
        }
        else {
            this.executor.execute(command);
        }
    }

    protected final void register(final String methodName, final Invoker invoker) {
        this.invokers.put(methodName, invoker);
    }

    public class Invoker {
        public Object invoke(final Object target, final Object[] args)
            throws Exception
        {
            // The base version returns null for any target and arguments.
            return null;
        }
    }
}
