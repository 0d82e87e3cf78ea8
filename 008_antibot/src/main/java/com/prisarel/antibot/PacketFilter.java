package com.prisarel.antibot;

public interface PacketFilter {

    ActionType2 resolve(ChannelSession2 session);

    boolean isAllowed(ChannelSession2 session);

    boolean isBlocked(ChannelSession2 session);

}
