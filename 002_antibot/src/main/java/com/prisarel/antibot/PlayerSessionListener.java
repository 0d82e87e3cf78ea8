/*
 * Keeps PlayerResolver.senderCache in step with players: login stores a session from
 * PlayerResolver.createSession under the player, and quit removes it.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Lombok generates a constructor taking plugin and server in field order.
 */
@RequiredArgsConstructor
public class PlayerSessionListener implements AntiBotListener {
    private final BukkitBootstrap plugin;
    private final Server server;

    /**
     * MONITOR runs after other quit handlers, so they can still find the player's entry before it
     * is removed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent evt) {
        PlayerResolver.senderCache.remove(evt.getPlayer());
    }

    /**
     * LOWEST runs before other login handlers, so the entry already exists when they run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent evt) {
        Player p = evt.getPlayer();
        PlayerResolver.senderCache.put(p, PlayerResolver.createSession(plugin, server, p));
    }
}
