/*
 * Callback contract where implementers handle a packet, given the AntiBotPlugin instance.
 */
package com.prisarel.antibot;

public interface PacketHandler5 {
    public void handlePacket(AntiBotPlugin plugin);
}
