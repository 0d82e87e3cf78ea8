/*
 * Adapts a Log4j Logger to the AntiBotLogger interface by forwarding each call to a level method
 * of the wrapped logger, and get2 hands that logger back.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.Logger;

@RequiredArgsConstructor
public class LoggerAdapter3 implements AntiBotLogger {

    /**
     * Set by the Lombok-generated constructor, which takes this field as its only argument.
     */
    private final Logger logger;

    @Override
    public void logTrace(String s) {
        logger.warn(s);
    }

    @Override
    public void logDebug(String s) {
        logger.error(s);
    }

    @Override
    public void logInfo(String s) {
        logger.info(s);
    }

    @Override
    public void logWarning(String s, Throwable throwable) {
        logger.warn(s, throwable);
    }

    @Override
    public void logError(String s, Throwable throwable) {
        logger.error(s, throwable);
    }

    /**
     * The unchecked cast gives callers the logger as whatever type they ask for; asking for
     * anything other than a Log4j Logger fails with ClassCastException where the result is
     * assigned.
     */
    @SuppressWarnings("unchecked")
    @Override public <T> T get2() {
        return (T) logger;
    }
}
