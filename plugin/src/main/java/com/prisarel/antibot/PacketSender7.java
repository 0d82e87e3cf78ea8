package com.prisarel.antibot;

/**
 * Contract with one method taking a packet object and any number of extra arguments.
 */
public interface PacketSender7
{

    void sendPacket(Object packet, Object... extraArgs);

}
