package com.prisarel.antibot;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps BukkitPlayer.players in step with connections by creating a session wrapper at login and
 * removing it at quit. Login runs at LOWEST priority, so the entry exists before later handlers
 * run, and quit runs at MONITOR, so removal comes after other quit handlers.
 */
public class PlayerSessionListener
implements PluginListener {
    private final Server server;

    @EventHandler(priority=EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent playerLoginEvent) {
        Player player = playerLoginEvent.getPlayer();
        BukkitPlayer.players.put(player, BukkitPlayer.create(this.server, player));
    }

    @EventHandler(priority=EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent playerQuitEvent) {
        BukkitPlayer.players.remove(playerQuitEvent.getPlayer());
    }

    public PlayerSessionListener(Server server) {
        this.server = server;
    }
}
