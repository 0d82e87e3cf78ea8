package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Generated;

public class JavaLoggerAdapter implements AddressFilterRegistry {

    private final Logger logger;

    @Generated
    public JavaLoggerAdapter(Logger logger) {
        this.logger = logger;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getLogger() {
        return (T) logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warning(String message) {
        logger.warning(message);
    }

    @Override
    public void severe(String message) {
        logger.severe(message);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
