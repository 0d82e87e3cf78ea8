/*
 * Wraps a java.util.logging Logger behind the PluginLogger interface and forwards each call to the
 * matching level. The two variants that take a Throwable go through log(Level, msg, throwable), so
 * the stack trace is kept.
 */
package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerAdapter implements PluginLogger {

    private final Logger logger;

    public LoggerAdapter(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void severe(String msg) {
        logger.severe(msg);
    }

    @Override
    public void logSevere(String msg, Throwable throwable) {
        logger.log(Level.SEVERE, msg, throwable);
    }

    @Override
    public void warning(String msg) {
        logger.warning(msg);
    }

    @Override
    public void info(String msg) {
        logger.info(msg);
    }

    @Override
    public void warnWithThrowable(String msg, Throwable throwable) {
        logger.log(Level.WARNING, msg, throwable);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getLogger() {
        return (T) logger;
    }
}
