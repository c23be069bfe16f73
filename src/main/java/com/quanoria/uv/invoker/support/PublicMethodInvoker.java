/*
 * Builds a name-to-method table once per class from its public methods, leaving out those declared
 * by Object or marked PrivateMethod. It then calls entries by name on a given target through
 * reflection. Calls run on the executor if one is set, otherwise on the caller's thread, and
 * report through the optional callback.
 */
package com.quanoria.uv.invoker.support;

import com.quanoria.uv.annotation.PrivateMethod;
import com.quanoria.uv.invoker.IMethodInvoker;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Invokes the public methods of a class that are not annotated with PrivateMethod.
 */
public final class PublicMethodInvoker
    implements IMethodInvoker
{
    private final Executor executor;

    /**
     * Holds one entry per name: for an overloaded method each put replaces the previous one, so
     * only the last overload returned by getMethods is reachable.
     */
    private final Map<String, BoundMethod> methods;

    public PublicMethodInvoker(final Executor executor, final Class c) {
        this.executor = executor;
        this.methods  = new HashMap<String, BoundMethod>(16);
        for(final Method method : c.getMethods()) {
            if (method.getDeclaringClass() != Object.class && method.getAnnotation(PrivateMethod.class) == null) {
                this.methods.put(method.getName(), new BoundMethod(method));
            }
        }
    }

    public PublicMethodInvoker(final Class c) {
        this(null, c);
    }

    @Override
    public void invoke(final Object target, final String methodName, final ICallback callback, final Object... args) {
        final Runnable command = new Runnable() {
            @Override
            public void run() {
                final BoundMethod bound = methods.get(methodName);
                // A missing name produces a NoSuchMethodException through onException; with no
                // callback the call does nothing.
                if (bound == null) {
                    String targetClass = target.getClass().getSimpleName();
                    if (callback != null) {
                        callback.onException(new NoSuchMethodException("Method '" + methodName + "' is not found in the " + targetClass + " class. "
                                + "Please define method '" + methodName + "' in the " + targetClass + " class that accepts parameters " + Arrays.toString(args)));
                    }
                }
                else {
                    try {
                        // The target is not checked against the class the table was built from.
                        // Method.invoke throws IllegalArgumentException on a mismatch, and that is
                        // reported through onException.
                        final Object result = bound.invoke(target, args);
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
            }
        };
        if (this.executor == null) {
            command.run();
        }
        else {
            this.executor.execute(command);
        }
    }

    final class BoundMethod {
        private final Method method;

        public BoundMethod(final Method method) {
            this.method = method;
        }

        public Object invoke(final Object target, final Object... args)
            throws Exception
        {
            // The args array goes to Method.invoke unchanged, so its length must equal the
            // method's parameter count.
            return method.invoke(target, args);
        }
    }
}
