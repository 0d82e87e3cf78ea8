package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ProxyConnection {
    Direction getHandler();
    InetSocketAddress getRemoteAddress();
    Channel getChannel();
    String getName();
    boolean accept(ClientSession2 clientSession2);
}
