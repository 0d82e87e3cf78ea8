package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ChannelAction {
    void perform(Channel channel, PlayerSession2 session);

    default void close() {}
}
