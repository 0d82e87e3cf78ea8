/*
 * Checked exception that wraps a cause and skips capturing its own stack trace.
 */
package com.prisarel.antibot;

public class WrappedException extends Exception {

    public WrappedException(Throwable cause) {
        super(cause);
    }

    /**
     * Returning this without filling in the trace keeps construction cheap and leaves the trace
     * empty.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
