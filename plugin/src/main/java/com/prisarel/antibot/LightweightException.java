/*
 * A checked exception that records no stack trace and ignores initCause, so building one is cheap
 * and its cause stays null.
 */
package com.prisarel.antibot;

public class LightweightException extends Exception {

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }
}
