package com.prisarel.antibot;

public interface PacketSender {

    /**
     * With only one argument, packetsX is an empty array, not null.
     */
    void sendPacket(Object packetEvent, Object... packetsX);
}
