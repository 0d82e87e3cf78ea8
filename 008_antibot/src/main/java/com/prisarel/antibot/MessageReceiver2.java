/*
 * Callback type that takes one String message through receive.
 */
package com.prisarel.antibot;

public interface MessageReceiver2 extends MessageSink5 {
  void receive(String message);
}
