/*
 * Checked exception wrapping a cause; it captures no stack trace, and initCause ignores later
 * causes.
 */
package com.prisarel.antibot;

public class SilentException6 extends Exception {
    public SilentException6(Throwable msg) {
        super(msg);
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
