/*
 * Forwards AntiBotLogger calls to a java.util.logging Logger. Each method maps to a fixed JUL
 * level: warn to SEVERE, trace to WARNING, info to SEVERE, error to WARNING and debug to INFO.
 */
package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaLoggerAdapter implements AntiBotLogger {
    private final Logger logger;

    public JavaLoggerAdapter(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void warn(String message, Throwable e) {
        this.logger.log(Level.SEVERE, message, e);
    }

    @Override
    public void trace(String message) {
        this.logger.warning(message);
    }

    @Override
    public void info(String message) {
        this.logger.severe(message);
    }

    @Override
    public void error(String message, Throwable e) {
        this.logger.log(Level.WARNING, message, e);
    }

    /**
     * The unchecked cast lets the caller choose T. If the caller asks for anything other than a
     * java.util.logging.Logger, the ClassCastException is raised at the caller's assignment, not
     * here.
     */
    @Override
    public <T> T getLogger() {
        return (T) this.logger;
    }

    @Override
    public void debug(String message) {
        this.logger.info(message);
    }
}
