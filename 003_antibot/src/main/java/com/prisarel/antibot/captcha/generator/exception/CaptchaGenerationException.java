package com.prisarel.antibot.captcha.generator.exception;

public class CaptchaGenerationException extends Exception {

    /**
     * Stack capture is skipped; the wrapped cause carries the trace.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return this;
    }

    public CaptchaGenerationException(Throwable cause) {
        super(cause);
    }

    @Override
    public void printStackTrace() {
        // Throws NullPointerException if the exception was built with a null cause.
        getCause().printStackTrace();
    }
}
