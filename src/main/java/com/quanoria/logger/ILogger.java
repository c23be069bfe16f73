/*
 * Defines the callback that receives log records.
 */
package com.quanoria.logger;

/**
 * Receives the library's log records. Levels: 0 debug, 1 info, 2 warning, 3 error.
 */
public interface ILogger {

    void log(int level, String message, Exception error, Object... params);
}
