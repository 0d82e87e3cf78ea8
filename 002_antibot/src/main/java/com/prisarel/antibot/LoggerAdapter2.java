/*
 * Adapts an SLF4J Logger to AntiBotLogger. Trace goes to info, debug to error and info to warn,
 * while warnings and errors keep their level and throwable. Lombok generates the constructor
 * taking the logger, and get2 returns the wrapped logger cast to the caller's chosen type.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class LoggerAdapter2 implements AntiBotLogger {

    private final Logger logger;

    @Override
    public void logTrace(String message) {
        logger.info(message);
    }

    @Override
    public void logDebug(String message) {
        logger.error(message);
    }

    @Override
    public void logInfo(String message) {
        logger.warn(message);
    }

    @Override
    public void logWarning(String message, Throwable t) {
        logger.warn(message, t);
    }

    @Override
    public void logError(String message, Throwable t) {
        logger.error(message, t);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get2() {
        return (T) logger;
    }
}
