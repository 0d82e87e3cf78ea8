/*
 * Adapts a java.util.logging Logger to the PluginLogger interface. error maps to SEVERE and warn
 * maps to WARNING, each with or without a throwable.
 */
package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LoggerWrapper implements PluginLogger {

    private final Logger logger;

    /**
     * The cast is unchecked, so asking for a type other than Logger fails with a
     * ClassCastException at the caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getLogger() {
        return (T) logger;
    }

    @Override
    public void error(String msg) {
        logger.severe(msg);
    }

    @Override
    public void info(String msg) {
        logger.info(msg);
    }

    @Override
    public void warn(String msg) {
        logger.warning(msg);
    }

    @Override
    public void warn(String msg, Throwable throwable) {
        logger.log(Level.WARNING, msg, throwable);
    }

    @Override
    public void error(String msg, Throwable throwable) {
        logger.log(Level.SEVERE, msg, throwable);
    }
}
