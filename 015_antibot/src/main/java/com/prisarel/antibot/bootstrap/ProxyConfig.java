/*
 * Describes what is needed from a proxy connection: opening a Netty channel for a player,
 * reporting version, connection and session state, and disconnecting.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.ChannelHook;
import com.prisarel.antibot.MessageWriter;
import com.prisarel.antibot.PlatformPlayer;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface ProxyConfig {
  Channel openChannel(PlatformPlayer player);
  int getVersion2();
  MessageWriter getProfile();
  default boolean isEnabled2() {
    return false;
  }
  boolean isConnected();
  void disconnect();
  @Nullable ChannelHook getSession();
}
