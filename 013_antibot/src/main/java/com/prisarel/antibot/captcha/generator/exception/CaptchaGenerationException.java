package com.prisarel.antibot.captcha.generator.exception;

public class CaptchaGenerationException extends Exception {

  public CaptchaGenerationException(Throwable cause) {
    super(cause);
  }

  @Override
  public synchronized Throwable initCause(Throwable cause) {
    // Ignored, so the cause can be set only through the constructor.
    return this;
  }

  @Override
  public synchronized Throwable fillInStackTrace() {
    // Records no stack trace; printStackTrace prints the cause's trace instead.
    return this;
  }

  @Override
  public void printStackTrace() {
    getCause().printStackTrace();
  }
}
