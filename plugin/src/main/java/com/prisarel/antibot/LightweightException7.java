package com.prisarel.antibot;

public class LightweightException7 extends Exception {

    public LightweightException7(String message) {
        super(message);
    }

    /**
     * Does not fill in a stack trace.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    /**
     * Ignores the given cause.
     */
    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }
}
