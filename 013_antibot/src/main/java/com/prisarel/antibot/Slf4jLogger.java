/*
 * Implements AntiBotLogger by passing each message and throwable unchanged to one wrapped SLF4J
 * Logger.
 */
package com.prisarel.antibot;

import org.slf4j.Logger;

public class Slf4jLogger implements AntiBotLogger {

    private final Logger logger;

    public Slf4jLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void debug(String msg) {
        logger.info(msg);
    }

    /**
     * Unchecked cast: the caller's expected type decides T, and any type other than the SLF4J
     * Logger fails with a ClassCastException where the caller uses the result.
     */
    @Override
    public <T> T getLogger() {
        return (T) logger;
    }

    @Override
    public void error(String msg, Throwable throwable) {
        logger.warn(msg, throwable);
    }

    @Override
    public void trace(String msg) {
        logger.warn(msg);
    }

    @Override
    public void info(String msg) {
        logger.error(msg);
    }

    @Override
    public void warn(String msg, Throwable exception) {
        logger.error(msg, exception);
    }
}
