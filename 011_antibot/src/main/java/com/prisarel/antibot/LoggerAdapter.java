/*
 * Routes each PluginLogger call straight to the SLF4J Logger given at construction, mapping every
 * level and throwable overload one to one.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class LoggerAdapter implements PluginLogger {

    private final Logger logger;

    @Override
    public void error(String message, Throwable error) {
        logger.error(message, error);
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
    public <T> T getLogger() {
        return (T) logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message, Throwable error) {
        logger.warn(message, error);
    }
}
