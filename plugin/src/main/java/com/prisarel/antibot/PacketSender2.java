/*
 * Contract for sending a packet to a player, with any number of arguments.
 */
package com.prisarel.antibot;

public interface PacketSender2 {

    void sendPacket(Object player, Object... args);

}
