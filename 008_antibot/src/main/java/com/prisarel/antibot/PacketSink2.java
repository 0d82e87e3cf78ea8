package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PacketSink2 {
    StringPacketFactory getPacketFactory();

    void process();

    @Nullable
    ConnectionHandle5 getConnectionHandle();

    default boolean isEnabled() {
        return false;
    }

    int getId();

    boolean isActive();
}
