/*
 * Runtime exception that records no stack trace and ignores any cause passed to initCause. It
 * carries only its message and is cheap to create.
 */
package com.prisarel.antibot;

public class SilentRuntimeException3 extends RuntimeException {
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }

    public SilentRuntimeException3(String message) {
        super(message);
    }
}
