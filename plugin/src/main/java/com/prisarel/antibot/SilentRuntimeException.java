/*
 * An unchecked exception carrying only its message: fillInStackTrace skips recording frames, and
 * initCause ignores its argument.
 */
package com.prisarel.antibot;

public class SilentRuntimeException extends RuntimeException {
  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }
  
  @Override
  public synchronized Throwable initCause(Throwable throwable) {
    return this;
  }
  
  public SilentRuntimeException(String message) {
    super(message);
  }
}
