/*
 * Adapts a java.util.logging Logger to the ServiceRegistry logging calls: info goes to INFO, warn
 * and warning to WARNING, and error and severe to SEVERE, passing the throwable where one is
 * given.
 */
package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class JavaLoggerBridge implements ServiceRegistry {

    private final Logger logger;

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

    @Override
    public void warning(String message) {
        logger.warning(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }

    @Override
    public void severe(String message) {
        logger.severe(message);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T unwrap() {
        // The cast is unchecked, so asking for a type that Logger does not fit fails with a
        // ClassCastException where the caller uses the result.
        return (T) logger;
    }
}
