/*
 * Declares one callback that receives the AntiBotPlugin to act on.
 */
package com.prisarel.antibot;

public interface PacketHandler2 {

  void handle(AntiBotPlugin plugin);
}
