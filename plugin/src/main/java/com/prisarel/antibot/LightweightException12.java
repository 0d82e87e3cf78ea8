/*
 * A checked exception that never captures a stack trace and drops any cause passed to initCause,
 * so it carries only its message.
 */
package com.prisarel.antibot;

public class LightweightException12 extends Exception {

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }

    public LightweightException12(String message) {
        super(message);
    }
}
