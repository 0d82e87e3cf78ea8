package com.prisarel.antibot;

/**
 * Logger for the plugin's operations and state.
 */
public interface AntiBotLogger2 extends Supplier2 {
    
    /**
     * Logs an error message with the associated {@link Throwable} for tracing.
     *
     * @param msg The message.
     * @param throwable The error.
     */
    void logError(String msg, Throwable throwable);

    /**
     * Logs a warning message with the associated {@link Throwable} for tracing.
     *
     * @param msg The message.
     * @param err The error.
     */
    void logWarning(String msg, Throwable err);

    /**
     * Logs a debug message.
     *
     * @param msg The message.
     */
    void logDebug(String msg);

    /**
     * Log an info message.
     *
     * @param msg The message.
     */
    void logInfo(String msg);
    
}
