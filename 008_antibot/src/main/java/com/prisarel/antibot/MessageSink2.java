/*
 * Sink that sends tagged text with an integer value to a player, then flushes that player.
 */
package com.prisarel.antibot;

public interface MessageSink2 {
   void sendTagged(PlayerSender player, String text, int value);

   void flush(PlayerSender player);
}
