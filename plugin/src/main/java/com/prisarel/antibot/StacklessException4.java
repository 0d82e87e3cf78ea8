/*
 * Checked exception that skips capturing a stack trace and ignores any cause passed to initCause,
 * keeping only its message.
 */
package com.prisarel.antibot;

public class StacklessException4 extends Exception {

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }

    public StacklessException4(String message) {
        super(message);
    }
}
