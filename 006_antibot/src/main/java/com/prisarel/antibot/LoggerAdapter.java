/*
 * Adapts a java.util.logging Logger to AntiBotLogger: debug goes out as SEVERE, info as INFO,
 * notice and warning as WARNING, and error as SEVERE with its throwable.
 */
package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LoggerAdapter implements AntiBotLogger {

    private final Logger logger;

    /**
     * The cast is unchecked, so asking for a type the Logger is not fails with ClassCastException
     * at the caller's assignment.
     */
    @Override
    public <T> T getValue() {
        return (T) logger;
    }

    @Override
    public void logDebug(String message) {
        logger.severe(message);
    }

    @Override
    public void logInfo(String message) {
        logger.info(message);
    }

    @Override
    public void logWarning(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

    @Override
    public void logNotice(String message) {
        logger.warning(message);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
