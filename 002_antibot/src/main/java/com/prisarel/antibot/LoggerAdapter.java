/*
 * Adapts a java.util.logging.Logger to AntiBotLogger by forwarding each call at a fixed level.
 * Debug goes to SEVERE, trace to INFO, and info to WARNING. Lombok generates the constructor that
 * takes the logger.
 */
package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LoggerAdapter implements AntiBotLogger {

    private final Logger logger;

    @Override
    public void logError(String s, Throwable e) {
        logger.log(Level.SEVERE, s, e);
    }

    @Override
    public void logDebug(String s) {
        logger.severe(s);
    }

    @Override
    public void logTrace(String s) {
        logger.info(s);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get2() {
        // The cast is unchecked, so asking for the wrong type fails at the caller's assignment,
        // not here.
        return (T) logger;
    }

    @Override
    public void logInfo(String s) {
        logger.warning(s);
    }

    @Override
    public void logWarning(String s, Throwable e) {
        logger.log(Level.WARNING, s, e);
    }
}
