/*
 * Unchecked exception that records no stack trace and ignores initCause, so getCause stays null.
 */
package com.prisarel.antibot;

public class SilentRuntimeException2 extends RuntimeException {

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }

}
