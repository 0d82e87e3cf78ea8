/*
 * Checked exception that only wraps a cause: it captures no stack trace of its own, ignores
 * initCause, and printStackTrace prints the cause's trace instead.
 */
package com.prisarel.antibot.captcha.generator.exception;

public class CaptchaGenerationException extends Exception {
   @Override
   public void printStackTrace() {
      this.getCause().printStackTrace();
   }

   @Override
   public synchronized Throwable initCause(Throwable cause) {
      return this;
   }

   @Override
   public synchronized Throwable fillInStackTrace() {
      return this;
   }

   public CaptchaGenerationException(Throwable cause) {
      super(cause);
   }
}
