/*
 * Adapts an SLF4J Logger to the MessageLogger interface, passing each info, warn and error call
 * straight to the wrapped logger with the same message and, where given, the throwable.
 */
package com.prisarel.antibot;

import org.slf4j.Logger;

public class LoggerAdapter implements MessageLogger {
    final Logger logger;

    @Override
    public void info(String s) {
        this.logger.info(s);
    }

    @Override
    public void warn(String s) {
        this.logger.warn(s);
    }

    @Override
    public void errorWithCause(String s, Throwable throwable) {
        this.logger.error(s, throwable);
    }

    @Override
    public void error(String s) {
        this.logger.error(s);
    }

    @Override
    public void warnWithCause(String s, Throwable throwable) {
        this.logger.warn(s, throwable);
    }

    @Override
    public <T> T unwrap() {
        return (T) this.logger;
    }

    public LoggerAdapter(Logger logger) {
        this.logger = logger;
    }
}
