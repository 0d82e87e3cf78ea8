package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ConnectionInfo {

    String getName();
    Channel getChannel();
    ProtocolVersion getInfo();

    default void close() {
        Channel channel = getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }

    InetSocketAddress getRemoteAddress();

    boolean handle(AddressRecordFactory factory);
}
