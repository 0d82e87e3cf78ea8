/*
 * Unchecked exception that carries only its message.
 */
package com.prisarel.antibot;

public class SilentException8 extends RuntimeException {

  /**
   * Returning this without capturing the stack makes construction cheap and leaves the stack trace
   * empty.
   */
  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }

  public SilentException8(String message) {
    super(message);
  }
}
