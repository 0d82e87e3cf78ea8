/*
 * Adapts a java.util.logging Logger to the AntiBotLogger interface, sending each message, and any
 * throwable, to a fixed level on the wrapped logger.
 */
package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LoggerAdapter2 implements AntiBotLogger {

    private final Logger logger;

    @Override
    public <T> T getLogger() {
        // Unchecked cast: the caller picks T, and any type other than Logger fails with
        // ClassCastException where the result is assigned.
        return (T) logger;
    }

    @Override
    public void warn(String message) {
        logger.warning(message);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void severe(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }

    @Override
    public void debug(String message) {
        logger.severe(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

}
