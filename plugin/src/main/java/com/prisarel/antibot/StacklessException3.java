/*
 * A runtime exception that carries only its message: stack-trace capture is skipped, and initCause
 * returns the instance without recording a cause.
 */
package com.prisarel.antibot;

public class StacklessException3 extends RuntimeException {
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable caused) {
        return this;
    }

    public StacklessException3(String message) {
        super(message);
    }
}
