/*
 * Maps AntiBotLogger calls onto an SLF4J logger. Both notices and warnings are logged at warn
 * level, and errors at error level.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class Slf4jLoggerAdapter implements AntiBotLogger {

    private final Logger logger;

    @Override
    public void logInfo(String s) {
        logger.info(s);
    }

    @Override
    public void logNotice(String s) {
        logger.warn(s); // warning
    }

    @Override
    public void logWarning(String s, Throwable throwable) {
        logger.warn(s, throwable);
    }

    @Override
    public void error(String s) {
        logger.error(s);
    }

    @Override
    public void errorWithCause(String s, Throwable throwable) {
        logger.error(s, throwable);
    }

    @Override
    public <T> T getLogger() {
        return (T) logger;
    }
}
