/*
 * Per-connection queries for verification state, blocking and named check entries, plus
 * registration of a connection that returns a RegisterResult.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerStateTracker {
  VerifyState getState(ChannelConnection channelConnection);
  
  boolean isVerified(ChannelConnection channelConnection);
  
  /**
   * This may return null, so callers must check the result before using it.
   */
  @Nullable
  ConnectionCheck findEntry(ChannelConnection channelConnection, String name);
  
  boolean isBlocked(ChannelConnection channelConnection);
  
  RegisterResult register(ChannelConnection channelConnection, int slot, String name, int value, ServerTarget serverTarget);
}
