/*
 * Keeps a per-player session map in step with the proxy: each player gets a new session right
 * after login, and it is removed on disconnect. Priorities -128 and 127 are the byte extremes, so
 * the handlers sit at opposite ends of the listener order.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor
public class AntiBotPlayerListener implements PluginListener {

  private final BotFactory config;
  private final ProxyServer proxy;

  @EventHandler(priority = -128)
  public void onPostLogin(PostLoginEvent e) {
    ProxiedPlayer player = e.getPlayer();
    ClientConnection.sessions.put(player, ClientConnection.newInstance(config, proxy, player));
  }

  @EventHandler(priority = 127)
  public void onPlayerDisconnect(PlayerDisconnectEvent e) {
    ClientConnection.sessions.remove(e.getPlayer());
  }
}
