package com.prisarel.antibot;

import lombok.Generated;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerSessionListener implements ListenerModule {
   private final BukkitBootstrap manager;
   private final Server server;

   @EventHandler(
      priority = EventPriority.MONITOR
   )
   public void onPlayerQuit(PlayerQuitEvent event) {
      BukkitPlayer.playerCache.remove(event.getPlayer());
   }

   @EventHandler(
      priority = EventPriority.LOWEST
   )
   public void onPlayerLogin(PlayerLoginEvent event) {
      Player player = event.getPlayer();
      BukkitPlayer.playerCache.put(player, BukkitPlayer.createWrapper(this.manager, this.server, player));
   }

   @Generated
   public PlayerSessionListener(BukkitBootstrap manager, Server server) {
      this.manager = manager;
      this.server = server;
   }
}
