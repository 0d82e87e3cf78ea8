/*
 * Adapts a Log4j Logger to MessageLogger2 by forwarding each call to one Logger method: info goes
 * to warn, warning and exception to error, debug to info, and error to warn with its throwable;
 * isEnabled2 returns the wrapped logger.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.Logger;

@RequiredArgsConstructor
public class LoggerAdapter implements MessageLogger2 {

    private final Logger logger;

    @Override
    public void logInfo(String message) {
        logger.warn(message);
    }

    @Override
    public void logWarning(String message) {
        logger.error(message);
    }

    @Override
    public void logDebug(String message) {
        logger.info(message);
    }

    @Override
    public void logError(String message, Throwable t) {
        logger.warn(message, t);
    }

    @Override
    public void logException(String message, Throwable t) {
        logger.error(message, t);
    }

    @Override
    public <T> T isEnabled2() {
        return (T) logger;
    }
}
