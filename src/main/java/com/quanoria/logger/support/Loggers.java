/*
 * Builds console loggers that filter by level.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.util.Arrays;

public final class Loggers {

    /**
     * A logger that prints the records of the given level and above to System.out, each line
     * starting with the name.
     */
    public static ILogger createSoLogger(final int minLevel, final String name) {
        return new ILogger() {
            public void log(final int level, final String message, final Exception error, final Object... params) {
                // Records below the threshold are dropped. For example, with minLevel 2, debug (0)
                // and info (1) are skipped.
                if (level < minLevel) {
                    return;
                }
                // The parameters are appended only when there are some. For example, "x" with
                // params 1 and 2 prints "x [1, 2]".
                System.out.println(name + " [" + level + "] " + message + (params.length == 0 ? "" : " " + Arrays.toString(params)));
                if (error != null) {
                    error.printStackTrace(System.out);
                }
            }
        };
    }

    private Loggers() {
    }
}
