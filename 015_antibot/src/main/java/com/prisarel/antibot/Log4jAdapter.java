package com.prisarel.antibot;

import org.apache.logging.log4j.Logger;

public class Log4jAdapter implements AntiBotLogger {

    private final Logger logger;

    @Override
    public <T> T resolve() {
        return (T) logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        logger.warn(message, throwable);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }


    @java.lang.SuppressWarnings("all")
    @lombok.Generated
    public Log4jAdapter(final Logger logger) {
        this.logger = logger;
    }
}
