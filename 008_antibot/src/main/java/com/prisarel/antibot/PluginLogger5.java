/*
 * Adapts a java.util.logging Logger to MessageLogger by forwarding each call to the wrapped
 * logger.
 */
package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PluginLogger5 implements MessageLogger {

    final Logger logger;

    public PluginLogger5(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String s) {
        logger.info(s);
    }

    @Override
    public void warning(String s) {
        logger.warning(s);
    }

    @Override
    public <T> T getHandle() {
        return (T) logger;
    }

    @Override
    public void severe(String s) {
        logger.severe(s);
    }

    @Override
    public void error(String message, Throwable throwable) {
        // The error and warn overloads go through log, which is the Logger call that carries a
        // Throwable.
        logger.log(Level.SEVERE, message, throwable);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

}
