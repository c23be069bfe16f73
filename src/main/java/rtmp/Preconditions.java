/*
 * Null checks for required arguments that fail fast with an IllegalArgumentException naming the
 * offending parameter.
 */
package rtmp;

public final class Preconditions {

    public static void requireNonNull(final String name, final Object value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("Parameter '" + name + "' is not set");
        }
    }

    private Preconditions() {
    }
}
