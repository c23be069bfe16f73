/*
 * Calls a public method on the target by name through reflection, and resolves the method again on
 * every call instead of caching it. A '|' in the requested name becomes '_'. The candidates are
 * the target class's public methods with that name, leaving out those declared by Object or marked
 * PrivateMethod. A single candidate is called directly; several are narrowed by argument count and
 * type. The result or any exception goes to the optional callback, and with a null executor the
 * work runs synchronously on the caller's thread.
 */
package com.quanoria.uv.invoker.support;

import com.quanoria.uv.annotation.PrivateMethod;
import com.quanoria.uv.invoker.IMethodInvoker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class MethodInvoker
    implements IMethodInvoker
{
    private final Executor            executor;

    /**
     * Maps each primitive parameter type to the type an argument must be an instance of. Every
     * numeric primitive maps to Number, so during overload selection an Integer argument matches a
     * long or double parameter.
     */
    private final Map<Class, Class> typeMap;

    /**
     * Used only in the not-found message; the no-argument constructor uses ".client()".
     */
    private final String classSuffix;

    public MethodInvoker() {
        this(null, ".client()");
    }

    public MethodInvoker(final String classSuffix) {
        this(null, classSuffix);
    }

    public MethodInvoker(final Executor executor, String classSuffix) {
        this.classSuffix = classSuffix;
        this.executor   = executor;
        this.typeMap    = createBoxMap();
    }

    @Override
    public void invoke(final Object target, final String methodName, final ICallback callback, final Object... args) {
        /*
         * pipe is not allowed in a java identifier, so it is mapped to '_'
        */
        final String javaName = methodName.indexOf('|') < 0 ? methodName : methodName.replace('|', '_');
        final Runnable command = new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                try {
                    /*
                     * Collect the public methods with the matching name
                     */
                    final List<Method> candidates = findMethods(target.getClass().getMethods(), javaName);

                    switch (candidates.size()) {
                    case 0:
                        // Throwing inside the try turns this into an onException call. The message
                        // shows the requested name, the mapped name and the argument values.
                        String targetClass = target.getClass().getSimpleName();
                        throw new NoSuchMethodException("Method '" + methodName + "' is not found in the " + targetClass + MethodInvoker.this.classSuffix + " class. "
                                + "Please define method '" + javaName + "' in the " + targetClass + MethodInvoker.this.classSuffix 
                                + " class that accepts parameters " + Arrays.toString(args));

                    case 1:
                        final Method method = candidates.get(0);
                        final Class[] types = method.getParameterTypes();
                        final Object result;
                        // A lone Object[] parameter receives the whole argument array as one
                        // value. For example, a method foo(Object[] a) called with (1, "x") gets a
                        // = {1, "x"} instead of failing on a count mismatch.
                        if (types.length == 1 && types[0] == Object[].class) {
                            result = method.invoke(target, new Object[] { args });
                        }
                        else {
                            result = method.invoke(target, args);
                        }
                        if (callback != null) {
                            callback.onResult(result);
                        }
                        break;

                    default:
                        Method exactMethod = null;
                        for (final Method candidate : candidates) {
                            final Class[] ptypes = candidate.getParameterTypes();
                            // The argument count must match exactly; the Object[] packing above is
                            // not tried in this branch.
                            if (ptypes.length != args.length) {
                                continue;
                            }
                            boolean valid = true;
                            for (int i = 0; i < args.length; i++) {
                                final Object argument = args[i];
                                // A null argument is accepted for any parameter type, so two
                                // overloads that differ only where null is passed both match, and
                                // the first one found wins.
                                if (argument != null) {
                                    // Example: an Integer 5 against an int parameter looks up
                                    // Number and matches; against a String parameter it fails, and
                                    // the next candidate is tried.
                                    if (!boxedType(ptypes[i]).isAssignableFrom(argument.getClass())) {
                                        valid = false;
                                        break;
                                    }
                                }
                            }
                            if (valid) {
                                exactMethod = candidate;
                                // The loop stops at the first match. getMethods returns methods in
                                // no particular order, so when several overloads fit, which one
                                // runs is not fixed.
                                break;
                            }
                        }
                        if (exactMethod == null) {
                            throw new NoSuchMethodException("Method '" + javaName + "' has different signature in the " + target.getClass());
                        }
                        final Object r = exactMethod.invoke(target, args);
                        if (callback != null) {
                            callback.onResult(r);
                        }
                        break;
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

    private Class boxedType(final Class type) {
        final Class result = typeMap.get(type);
        // Reference and wrapper types are not in the map and are returned unchanged.
        return result == null ? type : result;
    }

    private Map<Class, Class> createBoxMap() {
        final Map<Class, Class> result = new HashMap<Class, Class>(32);
        result.put(boolean.class, Boolean.class);
        result.put(char.class, Character.class);
        result.put(byte.class, Number.class);
        result.put(short.class, Number.class);
        result.put(int.class, Number.class);
        result.put(long.class, Number.class);
        result.put(float.class, Number.class);
        result.put(double.class, Number.class);
        return result;
    }

    private static List<Method> findMethods(final Method[] all, final String methodName) {
        final List<Method> list = new ArrayList<Method>(all.length);
        for(final Method method : all) {
            if (methodName.equals(method.getName())
                    && method.getDeclaringClass() != Object.class
                    && method.getAnnotation(PrivateMethod.class) == null) {
               list.add(method);
            }
        }
        return list;
    }
}
