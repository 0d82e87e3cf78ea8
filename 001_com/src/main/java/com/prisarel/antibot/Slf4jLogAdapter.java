/*
 * Forwards each Logger2 call to the wrapped SLF4J logger at the matching level, passes the
 * throwable through for the two-argument warn and error methods, and hands out the underlying
 * logger on request.
 */
package com.prisarel.antibot;

import org.slf4j.Logger;

/**
 * Adapter for SLF4J.
 */
public class Slf4jLogAdapter implements Logger2 {

    private final Logger logger;

    public Slf4jLogAdapter(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void logInfo(String message) {
        logger.info(message);
    }

    @Override
    public void logWarnMessage(String message) {
        logger.warn(message);
    }

    @Override
    public void logWarn(String message, Throwable throwable) {
        logger.warn(message, throwable);
    }

    @Override
    public void logErrorMessage(String message) {
        logger.error(message);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    /**
     * The unchecked cast succeeds for any T, so a caller expecting a type the logger does not have
     * fails with ClassCastException only where the result is used.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap() {
        return (T) logger;
    }
}
