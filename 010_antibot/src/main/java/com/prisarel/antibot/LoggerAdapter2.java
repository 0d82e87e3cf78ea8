/*
 * Implements MessageLogger by forwarding each message, and any throwable, to a wrapped
 * java.util.logging Logger at a fixed level per method.
 */
package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LoggerAdapter2 implements MessageLogger {

    private final Logger logger;

    @Override
    public void logTrace(String msg) {
        logger.severe(msg);
    }

    @Override
    public void logDebug(String message) {
        logger.info(message);
    }

    @Override
    public void logInfo(String message) {
        logger.warning(message);
    }

    @Override
    public void logWarning(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

    @Override
    public <T> T provide() {
        // Unchecked cast of the wrapped Logger; a caller expecting another type fails with
        // ClassCastException where the result is used.
        return (T) logger;
    }

}
