/*
 * A Connection2 that also accepts string messages through handle.
 */
package com.prisarel.antibot;

public interface MessageHandler2 extends Connection2 {
  void handle(String message);
}
