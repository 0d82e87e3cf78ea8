/*
 * Contract for a Netty-based listener: reports a port, an optional PipelineHook, a PacketBuilder
 * and each player's Channel, and can be closed and checked for closure.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.PipelineHook;
import com.prisarel.antibot.PlayerAccess;
import com.prisarel.antibot.PacketBuilder;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface BootstrapHandler {
   int getPort2();

   @Nullable
   PipelineHook findSession();

   void close();

   PacketBuilder getState();

   Channel channelFor(PlayerAccess player);

   default boolean isEnabled3() {
      return false;
   }

   boolean isClosed();
}
