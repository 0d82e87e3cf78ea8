/*
 * Unchecked exception that never captures a stack trace and ignores any cause passed to initCause.
 */
package com.prisarel.antibot;

public class SilentRuntimeException extends RuntimeException {

  public SilentRuntimeException(String message) {
    super(message);
  }

  /**
   * Returning this without recording the stack makes each construction cheaper, but traces stay
   * empty.
   */
  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }

  @Override
  public synchronized Throwable initCause(Throwable cause) {
    return this;
  }

}
