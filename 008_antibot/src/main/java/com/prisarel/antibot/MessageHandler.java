/*
 * Declares a single operation that receives the AntiBotPlugin instance.
 */
package com.prisarel.antibot;

public interface MessageHandler {
  void handle(AntiBotPlugin dispatcher);
}
