package com.prisarel.antibot;

public interface PacketSender {
    void sendPacket(Object object, Object ... objectArray);
}
