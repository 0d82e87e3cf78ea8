/*
 * Checked exception that wraps a cause but records no stack trace.
 */
package com.prisarel.antibot;

public class SilentException3 extends Exception {

    public SilentException3(Throwable cause) {
        super(cause);
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        // Sets nothing, so the constructor's cause is the only one kept.
        return this; // ignored
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        // No stack is captured, which makes construction cheaper.
        return this; // ignored
    }
}
