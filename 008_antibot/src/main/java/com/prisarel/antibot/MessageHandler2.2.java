/*
 * Declares one callback that receives a message as an untyped object.
 */
package com.prisarel.antibot;

public interface MessageHandler2 {

  void handle(Object message);
}
