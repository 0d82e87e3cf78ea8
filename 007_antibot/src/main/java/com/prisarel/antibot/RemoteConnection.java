package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface RemoteConnection {

  InetSocketAddress getAddress();
  String getName();
  CaptchaPart getInfo();
  Channel getChannel();

  boolean accepts(ClientSession3 session);

  default void close() {
    Channel channel = getChannel();
    if (channel.isActive()) {
      channel.close();
    }
  }
}
