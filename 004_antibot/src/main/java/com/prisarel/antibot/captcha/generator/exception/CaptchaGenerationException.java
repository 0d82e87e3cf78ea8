/*
 * Checked wrapper for a captcha generation failure. It holds only the cause given to its
 * constructor, records no stack of its own, and prints the cause's stack trace instead.
 */
package com.prisarel.antibot.captcha.generator.exception;

public class CaptchaGenerationException extends Exception {

    public CaptchaGenerationException(Throwable cause) {
        super(cause);
    }

    @Override
    public void printStackTrace() {
        getCause().printStackTrace();
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }
}
