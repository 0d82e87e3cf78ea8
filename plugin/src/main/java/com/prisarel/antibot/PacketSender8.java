/*
 * Sends one or more packets to a channel passed as a plain Object.
 */
package com.prisarel.antibot;

public interface PacketSender8 {
    void sendPacket(Object channel, Object... packets);
}
