/*
 * Checked exception that keeps its message but drops any cause passed to initCause.
 */
package com.prisarel.antibot;

public class ProtocolException extends Exception {

  public ProtocolException(String s) {
    super(s);
  }

  @Override
  public synchronized Throwable initCause(Throwable cause) {
    return this;
  }

}
