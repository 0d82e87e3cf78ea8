package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Generated;

public class LoggerAdapter2 implements ConsoleLogger {
    private final Logger logger;

    @Override
    public <T> T get2() {
        return (T) logger;
    }

    @Override
    public void error(String message, Throwable err) {
        logger.log(Level.WARNING, message, err);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warning(message);
    }

    @Override
    public void severe(String message, Throwable err) {
        logger.log(Level.SEVERE, message, err);
    }

    @Override
    public void debug(String message) {
        logger.severe(message);
    }

    @Generated
    public LoggerAdapter2(Logger logger) {

        this.logger = logger;
    }

}
