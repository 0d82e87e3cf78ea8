/*
 * Unchecked exception that carries only a message and is cheap to throw, because it records
 * neither a stack trace nor a cause.
 */
package com.prisarel.antibot.cloud.exception;

public class QuietException extends RuntimeException {

    // Skips capturing the stack trace.
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    public QuietException(String message) {
        super(message);
    }

    // Ignores any cause.
    @Override
    public synchronized Throwable initCause(Throwable cause) {
        // Repeated calls never throw, and getCause keeps returning null.
        return this;
    }
}
