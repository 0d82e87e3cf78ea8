/*
 * Checked exception that records no stack trace and whose initCause returns itself without storing
 * anything, so no cause can be attached this way.
 */
package com.prisarel.antibot;

public class QuietException3
extends Exception {
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable throwable) {
        return this;
    }
}
