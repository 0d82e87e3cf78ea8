/*
 * Wraps a captcha-generation cause in a checked exception that skips stack-trace capture, ignores
 * later initCause calls and prints the wrapped cause's trace instead.
 */
package com.prisarel.antibot.captcha.generator.exception;

public class CaptchaGenerationException extends Exception {

    public CaptchaGenerationException(Throwable e) {
        super(e);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable e) {
        return this;
    }

    @Override
    public void printStackTrace() {
        getCause().printStackTrace();
    }
}
