/*
 * Reshapes argument values for method calls. It wraps single values, copies arrays while scaling
 * the numbers at positions 1 and 2 by 1000, drops a leading element, and prints handler names.
 */
package rtmp;

import java.util.List;

/**
 * Converts RTMP remote-call arguments into Java arrays suitable for method
 * invocation.
 *
 */
public final class CallArgs {

    /**
     * Converts a single-item argument carrier into an argument array.
     *
     * @param args
     *            provider for arguments
     * @return argument array
     */
    public static Object[] toArgArray(Object args) {
        if (!(args instanceof Object[])) {
            // Any non-array value, null included, becomes a one-element array.
            return new Object[] { args };
        }
        final Object[] src = (Object[]) args;
        final Object[] dst = new Object[src.length];
        for (int i = 0; i < dst.length; i++) {
            dst[i] = src[i];
        }
        // multiply numeric values at positions 1 and 2 by 1000
        CallArgs.scaleAt(dst, 1, 1000);
        // For example, {"a", 2, 0.5} becomes {"a", 2000, 500.0}; only the copy is changed, and the
        // caller's array keeps its original values.
        CallArgs.scaleAt(dst, 2, 1000);
        return dst;
    }

    public static void scaleAt(Object[] arr, int pos, int factor) {
        if (arr.length <= pos) {
            return;
        }
        if (arr[pos] instanceof Integer) {
            // An Integer stays an Integer using int multiplication; any other Number, including
            // Long, becomes a Double.
            arr[pos] = ((Integer) arr[pos]).intValue() * factor;
        } else if (arr[pos] instanceof Number) {
            arr[pos] = ((Number) arr[pos]).doubleValue() * factor;
        }
    }

    public static Object dropFirst(Object[] args) {
        if (args.length == 2) {
            // With exactly two elements, the second is returned alone, not as an array. One
            // element yields an empty array, and zero elements throw NegativeArraySizeException.
            return args[1];
        } else {
            final Object[] newArgs = new Object[args.length - 1];
            for (int i = 0; i < newArgs.length; i++) {
                newArgs[i] = args[i + 1];
            }
            return newArgs;
        }
    }

    public static String formatList(List<SharedObjectHandler> list) {
        final SharedObjectHandler[] l = list.toArray(new SharedObjectHandler[list.size()]);
        final StringBuilder sb = new StringBuilder(1024);
        sb.append("[");
        for (int i = 0; i < l.length; i++) {
            // The output looks like "[a, b]", and an empty list gives "[]".
            sb.append(l[i].getName());
            if (i < l.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    private CallArgs() {
        super();
    }
}
