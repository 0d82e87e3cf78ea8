package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class LoggerAdapter implements AntiBotLogger {

    private final Logger logger;


    @Override
    public void warnWithThrowable(String message, Throwable throwable) {
        logger.warn(message, throwable);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public <T> T resolve() {
        return (T) logger;
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void errorWithThrowable(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}
