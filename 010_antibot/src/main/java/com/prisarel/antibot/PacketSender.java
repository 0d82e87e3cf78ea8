/*
 * Sends any number of packets through a channel passed as a plain Object.
 */
package com.prisarel.antibot;

public interface PacketSender {

    void sendPacket(Object channel, Object... packets);
}
