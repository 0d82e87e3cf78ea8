/*
 * Adapts a Log4j logger to the BotLogger interface, forwarding each error, warning and info call
 * with its message and optional throwable to the matching Log4j level.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.Logger;

@RequiredArgsConstructor
public class Log4jLoggerAdapter implements BotLogger {

    private final Logger logger;

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getLogger() {
        // The cast is unchecked, so a caller asking for anything but a Log4j Logger gets a
        // ClassCastException at its own assignment.
        return (T) logger;
    }

    @Override
    public void logError(String message) {
        logger.error(message);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    @Override
    public void logWarn(String message) {
        logger.warn(message);
    }

    @Override
    public void logWarn(String message, Throwable throwable) {
        logger.warn(message, throwable);
    }

    @Override
    public void logInfo(String message) {
        logger.info(message);
    }
}
