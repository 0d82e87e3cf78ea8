/*
 * Checked exception wrapper that keeps the cause passed to its constructor but skips capturing a
 * stack trace and ignores later initCause calls.
 */
package com.prisarel.antibot;

public class LightweightException10 extends Exception {

    public LightweightException10(Throwable throwable) {
        super(throwable);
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
