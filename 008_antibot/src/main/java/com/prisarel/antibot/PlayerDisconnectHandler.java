/*
 * Removes a disconnecting player's entry from PlayerRegistry.playerCache, keyed by the player
 * object, when BungeeCord fires the disconnect event.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.event.EventHandler;

public class PlayerDisconnectHandler implements PluginListener2 {

  @EventHandler
  public void onPlayerDisconnect(final PlayerDisconnectEvent event) {
    PlayerRegistry.playerCache.remove(event.getPlayer());
  }
}
