/*
 * Adapts an SLF4J Logger to AntiBotLogger, with each method forwarding to a different SLF4J level.
 * warning and debug go to error, info and error go to warn, and fine goes to info.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class SlfLoggerAdapter implements AntiBotLogger {

    private final Logger logger;

    @Override
    public void warning(String message, Throwable e) {
        logger.error(message, e);
    }

    @Override
    public void info(String message) {
        logger.warn(message);
    }

    @Override
    public void fine(String message) {
        logger.info(message);
    }

    @Override
    public void error(String message, Throwable e) {
        logger.warn(message, e);
    }

    @Override
    public void debug(String message) {
        logger.error(message);
    }

    /**
     * The cast is unchecked: a caller expecting a type other than the SLF4J Logger gets
     * ClassCastException at its assignment.
     */
    @Override
    public <T> T getLogger() {
        return (T) logger;
    }

}
