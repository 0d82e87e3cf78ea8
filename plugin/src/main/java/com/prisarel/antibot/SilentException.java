/*
 * An unchecked exception that carries only a message: it captures no stack trace and ignores any
 * cause.
 */
package com.prisarel.antibot;

public class SilentException extends RuntimeException {

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    /**
     * Drops the given cause, so getCause stays null.
     */
    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }

    public SilentException(String message) {
        super(message);
    }
}
