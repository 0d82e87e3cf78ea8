/*
 * Connection-state contract matching ChannelProvider without channel opening; getHandler may
 * return null and isClosed defaults to false.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionState2 {
   StringPacketFactory getChannel();

   default boolean isClosed() {
      return false;
   }

   @Nullable
   ConnectionHandle5 getHandler();

   boolean isActive();

   void close();
}
