package com.prisarel.antibot;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;

@AllArgsConstructor
public class SlfLoggerAdapter implements LogSink {

    private final Logger logger;

    @Override
    public void logInfo(String msg) {
        logger.info(msg);
    }

    @Override
    public void logWarn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void logWarnWithCause(String msg, Throwable throwable) {
        logger.warn(msg, throwable);
    }

    @Override
    public void logError(String msg) {
        logger.error(msg);
    }

    @Override
    public void logErrorWithCause(String msg, Throwable throwable) {
        logger.error(msg, throwable);
    }

    @Override
    public <T> T unwrap() {
        return (T) logger;
    }
}
