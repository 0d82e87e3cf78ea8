/*
 * Checked exception that only wraps a cause: it skips recording its own stack trace, ignores later
 * initCause calls, and printStackTrace prints the wrapped cause's trace instead.
 */
package com.prisarel.antibot.captcha.generator.exception;

public class CaptchaGenerationException extends Exception {

    public CaptchaGenerationException(Throwable throwable) {
        super(throwable);
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public void printStackTrace() {
        getCause().printStackTrace();
    }
}
