/*
 * A checked exception that carries only a message, recording no stack frames and accepting no
 * cause.
 */
package com.prisarel.antibot;

public class SilentException2 extends Exception {
  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }
  
  @Override
  public synchronized Throwable initCause(Throwable throwable) {
    return this;
  }
  
  public SilentException2(String message) {
    super(message);
  }
}
