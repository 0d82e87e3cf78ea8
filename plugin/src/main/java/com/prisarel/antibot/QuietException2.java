package com.prisarel.antibot;

public class QuietException2 extends Exception {
    // Override so we don't initialize the stack trace or keep a cause.

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }

    public QuietException2(String message) {
        super(message);
    }
}
