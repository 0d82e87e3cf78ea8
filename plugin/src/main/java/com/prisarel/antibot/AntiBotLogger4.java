package com.prisarel.antibot;

/**
 * Four log levels; only the error and warning methods take a Throwable.
 */
public interface AntiBotLogger4 extends Supplier2 {

    /**
     * Logs an error message.
     *
     * @param message the message to log
     * @param throwable a {@link Throwable} (if you have one)
     */
    void logError(String message, Throwable throwable);

    /**
     * Logs a warning message.
     *
     * @param message the message to log
     * @param throwable a {@link Throwable} (if you have one)
     */
    void logWarning(String message, Throwable throwable);

    /**
     * Logs a debugging message.
     *
     * @param message the message to log
     */
    void logDebug(String message);

    /**
     * Logs an informative message.
     *
     * @param message the message to log
     */
    void logInfo(String message);

}
