/*
 * Forwards info, warn and error messages, with or without a throwable, to the same level of a
 * wrapped Log4j Logger.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.Logger;

@AllArgsConstructor
public class LoggerAdapter implements AddressFilterRegistry {

    private final Logger logger;

    @Override
    public <T> T getLogger() {
        // Unchecked cast: the caller's T must be a type the Log4j Logger satisfies, or a
        // ClassCastException appears where the caller assigns it.
        return (T) logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }

    @Override
    public void error(String message, Throwable t) {
        logger.error(message, t);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }
}
