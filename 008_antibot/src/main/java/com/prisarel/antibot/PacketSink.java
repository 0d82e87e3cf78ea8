package com.prisarel.antibot;

public interface PacketSink {

    AntiBotLoader getSender();

    default void sendPacket(BotSession rep) {
        ((ConnectionHolder) this).getDelegate().apply(rep);
    }

    default void sendInt(int id) {
        ((ConnectionHolder) this).getDelegate().applyIndex(id);
    }

}
