/*
 * Checked exception that wraps a captcha generation failure. It skips stack capture, so printing
 * shows only the wrapped cause's trace.
 */
package com.prisarel.antibot.captcha.generator.exception;

public class CaptchaGenerationException extends Exception {

    @Override
    public void printStackTrace() {
        getCause().printStackTrace();
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    public CaptchaGenerationException(Throwable throwable) {
        super(throwable);
    }

    @Override
    public synchronized Throwable initCause(Throwable throwable) {
        // Ignores its argument, so the cause can be set only through the constructor.
        return this;
    }
}
