package com.prisarel.antibot;

/**
 * An exception that records no stack trace and ignores later causes.
 */
public class SilentException extends Exception {

    public SilentException(Throwable cause) {
        super(cause);
    }

    /**
     * @return this
     */
    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }

    /**
     * @return this
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

}
