package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.PacketEncoder;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

/** Bootstrap for a specific platform. */
public interface PlatformBootstrap {

  /**
   * Defaults to false unless a platform overrides it.
   */
  default boolean isBlocked() {
    return false;
  }

  boolean isOnline();

  void shutdown();

  Channel createChannel(PlayerConnection session);

  PacketEncoder getSettings2();

  int getPort2();

  /**
   * May return null; callers must check.
   */
  @Nullable ChannelInjector getProfile();
}
