package com.prisarel.antibot;

/**
 * Exception that records no stack trace and ignores any cause.
 */
public class LightweightException3 extends Exception {

    public LightweightException3(String message) {
        super(message);
    }

    /**
     * The stack is never captured, which keeps construction cheap.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }
}
