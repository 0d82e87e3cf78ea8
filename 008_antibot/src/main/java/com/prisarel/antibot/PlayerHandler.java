/*
 * Callbacks for player connect and disconnect, plus message handling that may return null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerHandler {
  void onConnect(PlayerSender player);

  void onDisconnect(PlayerSender player);

  @Nullable MessageHolder handle(PlayerSender player, String message, boolean allowCheck);
}
