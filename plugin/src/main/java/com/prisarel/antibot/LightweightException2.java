/*
 * A checked exception that records no stack trace and ignores initCause, so it is cheap to create.
 */
package com.prisarel.antibot;

public class LightweightException2 extends Exception {

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable e) {
        return this;
    }

    public LightweightException2(String message) {
        super(message);
    }
}
