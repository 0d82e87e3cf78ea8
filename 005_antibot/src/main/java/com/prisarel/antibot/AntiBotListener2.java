/*
 * Keeps a per-player session for the length of a proxy connection: a session is created and put
 * into the shared PlayerSessions map on post-login at the lowest byte priority value, and removed
 * on disconnect at the highest.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor
public class AntiBotListener2
      implements PluginListener {
   private final AntiBotCore config;
   private final ProxyServer proxy;

   @EventHandler(priority = -128)
   public void onPostLogin(PostLoginEvent event) {
      ProxiedPlayer player = event.getPlayer();
      PlayerSessions.sessions.put(player, PlayerSessions.create(this.config, this.proxy, player));
   }

   @EventHandler(priority = 127)
   public void onDisconnect(PlayerDisconnectEvent event) {
      PlayerSessions.sessions.remove(event.getPlayer());
   }
}
