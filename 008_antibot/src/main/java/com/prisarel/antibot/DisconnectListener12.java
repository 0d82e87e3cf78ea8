/*
 * On each Velocity disconnect, drops the leaving player from VelocityPlayer.listeners so the entry
 * does not outlive the connection.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;

public class DisconnectListener12 implements VelocityListener3 {

  @Subscribe
  public void onDisconnect(DisconnectEvent event) {
    VelocityPlayer.listeners.remove(event.getPlayer());
  }
}
