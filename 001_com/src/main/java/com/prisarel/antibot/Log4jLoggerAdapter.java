/*
 * Adapts a Log4j Logger to PluginLogger, forwarding each info, warn and error call, with or
 * without a Throwable, straight to the wrapped logger.
 */
package com.prisarel.antibot;

import org.apache.logging.log4j.Logger;

public class Log4jLoggerAdapter implements PluginLogger {

    private final Logger logger;

    @Override
    public <T> T getHandle() {
        // The cast is unchecked, so asking for any type but Logger fails only where the result is
        // used.
        return (T) logger;
    }

    public Log4jLoggerAdapter(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void logInfo(String str) {
        logger.info(str);
    }

    @Override
    public void logWarn(String str) {
        logger.warn(str);
    }

    @Override
    public void logError(String str, Throwable throwable) {
        logger.error(str, throwable);
    }

    @Override
    public void logError(String str) {
        logger.error(str);
    }

    @Override
    public void logWarn(String str, Throwable throwable) {
        logger.warn(str, throwable);
    }
}
