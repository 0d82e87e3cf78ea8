/*
 * A checked exception that keeps only its message: it records no stack trace and ignores any cause
 * passed to initCause.
 */
package com.prisarel.antibot;

public class SilentException extends Exception {

  public SilentException(String message) {
    super(message);
  }

  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }

  @Override
  public synchronized Throwable initCause(Throwable cause) {
    return this;
  }
}
