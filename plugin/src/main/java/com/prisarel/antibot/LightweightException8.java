package com.prisarel.antibot;

/**
 * Throwing it is cheap because no stack trace is captured. getCause() is always null.
 */
public class LightweightException8 extends RuntimeException {

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this; // skip capturing the stack trace
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this; // don't attach another cause
    }
}
