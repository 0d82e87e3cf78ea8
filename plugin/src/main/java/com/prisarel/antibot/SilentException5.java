/*
 * RuntimeException that skips stack-trace capture, and whose initCause never records a cause, so
 * each instance carries only its message.
 */
package com.prisarel.antibot;

public class SilentException5 extends RuntimeException {

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }

    public SilentException5(String message) {
        super(message);
    }
}
