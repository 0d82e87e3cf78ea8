/*
 * Declares a network endpoint: its port, opening a channel for a PlayerSender, closing, an
 * optional session, connection state and a packet factory; encryption defaults to off.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.PlayerSender;
import com.prisarel.antibot.StringPacketFactory;
import com.prisarel.antibot.ConnectionHandle5;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface NetworkBridge {
  int getPort2();
  
  default boolean isEncrypted() {
    return false;
  }
  
  Channel openChannel(PlayerSender sender);
  
  void close();
  
  @Nullable
  ConnectionHandle5 getSession();
  
  boolean isConnected();
  
  StringPacketFactory getConnectionHandler();
}
