/*
 * Adapts a Log4j Logger to the AntiBotLogger interface by forwarding each method, with its message
 * and any throwable, to one level method of the wrapped logger.
 */
package com.prisarel.antibot;

import org.apache.logging.log4j.Logger;

public class LoggerAdapter implements AntiBotLogger {

    private final Logger logger;
    public LoggerAdapter(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message) {
        this.logger.error(message);
    }

    @Override
    public void debug(String message) {
        this.logger.info(message);
    }

    @Override
    public void trace(String message) {
        this.logger.warn(message);
    }

    @Override
    public void warn(String message, Throwable error) {
        this.logger.error(message, error);
    }

    @Override
    public void error(String message, Throwable error) {
        this.logger.warn(message, error);
    }

    @Override
    public <T> T getLogger() {
        // Unchecked cast: the caller's T must be a type the Log4j Logger is assignable to, or the
        // caller's assignment throws ClassCastException.
        return (T) this.logger;
    }
}
