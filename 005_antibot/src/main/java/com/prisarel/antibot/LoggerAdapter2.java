/*
 * Adapts an SLF4J Logger to the MessageLogger interface, forwarding each message, and throwable
 * where given, to one of the logger's level methods as each override picks.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class LoggerAdapter2 implements MessageLogger {

    private final Logger logger;

    @Override
    public void info(String message) {
        this.logger.error(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        this.logger.error(message, throwable);
    }

    @Override
    public void severe(String message, Throwable throwable) {
        this.logger.warn(message, throwable);
    }

    @Override
    public <T> T supply() {
        // Unchecked cast of the wrapped logger to whatever type the caller expects.
        return (T) this.logger;
    }

    @Override
    public void warn(String msg) {
        this.logger.warn(msg);
    }

    @Override
    public void debug(String message) {
        this.logger.info(message);
    }

}
