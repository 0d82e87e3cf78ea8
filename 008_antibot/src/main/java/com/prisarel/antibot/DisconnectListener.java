/*
 * Keeps the shared VelocityPlayer.players collection in step with connections by dropping each
 * player on disconnect.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;

public class DisconnectListener implements VelocityListener3 {

  @Subscribe
  public void onDisconnect(DisconnectEvent event) {
    // Removes by the event's player object.
    VelocityPlayer.players.remove(event.getPlayer());
  }
}
