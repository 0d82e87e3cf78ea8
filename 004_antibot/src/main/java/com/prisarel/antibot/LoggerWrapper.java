/*
 * Adapts an SLF4J logger to the MessageLogger2 interface: each method forwards its message, and
 * its throwable where one is given, to one fixed level of the wrapped logger, chosen per method
 * below.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class LoggerWrapper implements MessageLogger2 {
    private final Logger delegate;

    @Override
    public void logWarning(String message) {
        this.delegate.error(message);
    }

    @Override
    public void logInfo(String message) {
        this.delegate.warn(message);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        this.delegate.warn(message, throwable);
    }

    @Override
    public void logException(String message, Throwable throwable) {
        this.delegate.error(message, throwable);
    }

    @Override
    public void logDebug(String message) {
        this.delegate.info(message);
    }

    /**
     * Returns the wrapped logger itself; because the cast is unchecked, a wrong T fails with
     * ClassCastException at the caller's assignment rather than here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T isEnabled2() {
        return (T) this.delegate;
    }
}
