/*
 * Adapts an SLF4J Logger to the ConsoleLogger interface, passing each message and any throwable to
 * the logger method of the same level.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class LoggerAdapter implements ConsoleLogger {

    private final Logger logger;

    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap() {
        // Unchecked: a caller expecting anything but the SLF4J Logger gets a ClassCastException at
        // its own assignment, not here.
        return (T) logger;
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message, Throwable error) {
        logger.warn(message, error);
    }

    @Override
    public void error(String message, Throwable exception) {
        logger.error(message, exception);
    }
}
