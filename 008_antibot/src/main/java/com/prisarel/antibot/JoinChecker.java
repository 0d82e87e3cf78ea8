/*
 * Judges incoming connections: whether each may join, a possibly null result per name, and its
 * client state.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface JoinChecker {
   boolean isAllowed(NettyConnection connection);

   @Nullable
   ResultValue check(NettyConnection connection, String name);

   ClientState stateOf(NettyConnection connection);
}
