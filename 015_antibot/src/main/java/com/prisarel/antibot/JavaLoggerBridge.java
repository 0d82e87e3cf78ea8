package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class JavaLoggerBridge implements AntiBotLogger {

    private final Logger logger;

    @Override
    public void error(String message) {
        logger.severe(message);
    }

    @Override
    public void errorThrowable(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }

    @Override
    public void warn(String message) {
        logger.warning(message);
    }

    @Override
    public void warnThrowable(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public <T> T resolve() {
        return (T) logger;
    }
}
