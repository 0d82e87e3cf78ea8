package com.prisarel.antibot.cloud.exception;

public class QuietException extends RuntimeException {

    public QuietException(String message) {
        super(message);
    }

    // The cause is ignored and never recorded.
    @Override
    public synchronized Throwable initCause(Throwable throwable) {
        // Since no cause is stored, getCause() returns null.
        return this;
    }

    // No stack trace is captured for this exception.
    @Override
    public synchronized Throwable fillInStackTrace() {
        // Skipping the stack walk makes creating and throwing this exception cheap.
        return this;
    }
}
