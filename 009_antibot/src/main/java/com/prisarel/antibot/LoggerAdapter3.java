package com.prisarel.antibot;

import lombok.Generated;

import org.apache.logging.log4j.Logger;

public class LoggerAdapter3 implements AntiBotLogger {

    private final Logger logger;

    @Override
    public void severe(String msg, Throwable throwable) {
        this.logger.error(msg, throwable);
    }

    @Override
    public <T> T getLogger() {
        return (T) this.logger;
    }

    @Override
    public void debug(String msg) {
        this.logger.error(msg);
    }

    @Override
    public void error(String msg, Throwable throwable) {
        this.logger.warn(msg, throwable);
    }

    @Generated
    public LoggerAdapter3(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String msg) {
        this.logger.info(msg);
    }

    @Override
    public void warn(String msg) {
        this.logger.warn(msg);
    }
}
