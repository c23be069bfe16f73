/*
 * Parses numbers from strings and returns the given default whenever parsing throws, including for
 * null input.
 */
package rtmp;

public final class NumberParser {

    public static double parseDoubleOr(String v, double d) {
        try {
            return Double.parseDouble(v);
        } catch (Exception e) {
            return d;
        }
    }

    public static int parseIntOr(String v, int d) {
        try {
            // The value is parsed as a long and then narrowed, so only the low 32 bits survive:
            // "4294967297" gives 1.
            return (int) Long.parseLong(v, 10);
        } catch (Exception e) {
            return d;
        }
    }

    public static int parseHexIntOr(String v, int d) {
        try {
            // The same narrowing applies here: "ffffffff" gives -1.
            return (int) Long.parseLong(v, 16);
        } catch (Exception e) {
            return d;
        }
    }

    private NumberParser() {
        super();
    }
}
