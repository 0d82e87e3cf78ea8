/*
 * Drops the disconnecting player from VelocityPlayer.listeners, the same step DisconnectListener12
 * performs on the same event.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;

public class QuitListener6 implements VelocityListener3 {

  @Subscribe
  public void onDisconnect(DisconnectEvent event) {
    VelocityPlayer.listeners.remove(event.getPlayer());
  }
}
