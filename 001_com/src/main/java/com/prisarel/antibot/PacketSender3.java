package com.prisarel.antibot;

public interface PacketSender3 {

    void sendPacket(Object payload, Object... channel);
}
