/*
 * Adapts an SLF4J Logger to the AntiBotLogger interface by forwarding each level call to a fixed
 * SLF4J method, and hands back the wrapped logger through an unchecked generic cast.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class LoggerAdapter implements AntiBotLogger {

    private final Logger logger;

    @Override
    public void info(String string) {
        logger.info(string);
    }

    @Override
    public void debug(String string) {
        logger.error(string);
    }

    @Override
    public void warn(String string) {
        logger.warn(string);
    }

    @Override
    public void error(String string, Throwable error) {
        logger.warn(string, error);
    }

    @Override
    public void severe(String string, Throwable error) {
        logger.error(string, error);
    }

    @Override
    public <T> T getLogger() {
        // The cast is unchecked, so asking for any type other than Logger fails only with a
        // ClassCastException at the caller's assignment.
        return (T) logger;
    }
}
