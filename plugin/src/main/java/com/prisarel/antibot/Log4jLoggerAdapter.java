/*
 * Adapts a Log4j Logger to MessageLogger, forwarding each message and throwable to the wrapped
 * logger.
 */
package com.prisarel.antibot;

import org.apache.logging.log4j.Logger;

public class Log4jLoggerAdapter implements MessageLogger {
    final Logger logger;

    @Override
    public void logInfo(final String s) {
        this.logger.info(s);
    }

    /**
     * Returns the wrapped Log4j Logger unchecked as whatever type the caller expects; a wrong
     * target type fails with ClassCastException at the caller's assignment.
     */
    @Override
    public <T> T get3() {
        return (T) this.logger;
    }

    @Override
    public void logWarning(final String s, final Throwable t) {
        this.logger.warn(s, t);
    }

    @Override
    public void logError(final String s, final Throwable t) {
        this.logger.error(s, t);
    }

    @Override
    public void logTrace(final String s) {
        this.logger.error(s);
    }

    /**
     * The logger is stored as given and used for every later call.
     */
    public Log4jLoggerAdapter(final Logger l) {
        this.logger = l;
    }

    @Override
    public void logDebug(final String s) {
        this.logger.warn(s);
    }
}
