/*
 * Callback pair that is told about a player's packet reads and writes, given the PlayerSender
 * involved each time.
 */
package com.prisarel.antibot;

public interface PacketListener2 {
    void handleRead(PlayerSender proxiedPlayer);

    void handleWrite(PlayerSender proxiedPlayer);
}
