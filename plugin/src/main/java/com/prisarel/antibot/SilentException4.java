package com.prisarel.antibot;

// Skips stack trace capture and cause chaining
public class SilentException4 extends RuntimeException {
  /**
   * Returning this unfilled keeps each throw cheap, and traces show no frames.
   */
  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }
  
  /**
   * The cause is dropped, so getCause() always returns null.
   */
  @Override
  public synchronized Throwable initCause(Throwable cause) {
    return this;
  }
}
