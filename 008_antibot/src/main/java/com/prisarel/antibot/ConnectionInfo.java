package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ConnectionInfo {

    PacketContext getCodec();

    InetSocketAddress getRemoteAddress();

    Channel getChannel();

    String getName();

    boolean accepts(ClientSession2 session);
}
