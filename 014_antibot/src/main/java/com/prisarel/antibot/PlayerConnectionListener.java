/*
 * Keeps BungeePlayerSender.instances in step with who is online: a sender is created and stored
 * for each player after login and removed on disconnect.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor
public class PlayerConnectionListener implements PluginListenerRegistrar {

  private final AbstractBootstrap context;
  private final ProxyServer proxy;

  /**
   * Priority -128 runs this before other listeners, so a sender already exists when they handle
   * the same login.
   */
  @EventHandler(priority = -128)
  public void onPostLogin(PostLoginEvent event) {
    ProxiedPlayer player = event.getPlayer();
    BungeePlayerSender.instances.put(player, BungeePlayerSender.create(context, proxy, player));
  }

  /**
   * Priority 127 runs this last, so other disconnect listeners can still find the player's sender.
   */
  @EventHandler(priority = 127)
  public void onPlayerDisconnect(PlayerDisconnectEvent event) {
    BungeePlayerSender.instances.remove(event.getPlayer());
  }
}
