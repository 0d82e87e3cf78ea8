package com.prisarel.antibot;

import lombok.Generated;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements ListenerModule {

    private final Server server;
    private final BukkitBootstrap plugin;

    @Generated
    public PlayerListener(BukkitBootstrap plugin, Server server) {
        this.plugin = plugin;
        this.server = server;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        BukkitPlayer.playerCache.put(player, BukkitPlayer.createWrapper(plugin, server, player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent e) {
        BukkitPlayer.playerCache.remove(e.getPlayer());
    }
}
