/*
 * Checked wrapper for a captcha generation failure that records no stack trace of its own and
 * prints its cause's trace instead.
 */
package com.prisarel.antibot.captcha.generator.exception;

public class CaptchaGenerationException extends Exception {
  public CaptchaGenerationException(Throwable cause) {
    super(cause);
  }
  
  /**
   * Ignores its argument, so the constructor is the only place a cause is set.
   */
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
