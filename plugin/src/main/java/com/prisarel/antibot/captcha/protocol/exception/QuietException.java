package com.prisarel.antibot.captcha.protocol.exception;

/**
 * Checked exception that carries only its message.
 */
public class QuietException extends Exception {

    // Skips capturing the stack trace to keep the exception cheap.
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    /**
     * Throwable's constructor calls the overridden fillInStackTrace, so no stack trace is ever
     * recorded.
     */
    public QuietException(String message) {
        super(message);
    }

    // Ignores any cause; the exception carries only its message.
    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }
}
