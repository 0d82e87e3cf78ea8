/*
 * Runtime exception that carries only its message: it records no stack trace and ignores any
 * cause, which makes constructing it cheap.
 */
package com.prisarel.antibot;

public class LightweightException11 extends RuntimeException {

    public LightweightException11(String message) {
        super(message);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        // Returns without storing the cause, so getCause stays null even after this call.
        return this;
    }

}
