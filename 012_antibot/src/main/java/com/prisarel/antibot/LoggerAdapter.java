package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class LoggerAdapter implements ServiceRegistry {

    private final Logger logger;

    @Override
    public void info(String text) {
        logger.info(text);
    }

    @Override
    public void warn(String text) {
        logger.warn(text);
    }

    @Override
    public void warnWithCause(String text, Throwable cause) {
        logger.warn(text, cause);
    }

    @Override
    public void error(String text) {
        logger.error(text);
    }

    @Override
    public void errorWithCause(String text, Throwable cause) {
        logger.error(text, cause);
    }

    @Override
    public <T> T unwrap() {
        return (T) logger;
    }
}
