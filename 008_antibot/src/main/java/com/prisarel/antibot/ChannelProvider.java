/*
 * Source of network channels: it opens a Netty Channel for a PlayerSender and reports the handler,
 * activity and closed state of its connection.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface ChannelProvider {
   Channel openChannel(PlayerSender socket);

   StringPacketFactory getChannel();

   @Nullable
   ConnectionHandle5 getHandler();

   /**
    * Reports not closed unless an implementor overrides it.
    */
   default boolean isClosed() {
      return false;
   }

   boolean isActive();

   void close();
}
