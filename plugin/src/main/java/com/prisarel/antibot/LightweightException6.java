/*
 * A RuntimeException that is cheap to throw: it never captures a stack trace and never records a
 * cause.
 */
package com.prisarel.antibot;

public class LightweightException6 extends RuntimeException {

    @Override
    public synchronized Throwable fillInStackTrace() {
        // Returning without calling super skips the stack walk, so the trace stays empty.
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        // Any cause passed in is dropped, so getCause keeps returning null.
        return this;
    }

    public LightweightException6(String message) {
        super(message);
    }

}
