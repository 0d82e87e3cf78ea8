/*
 * Keeps BukkitPlayerSender.wrappers in step with online players: a wrapper is created and stored
 * when a player joins, and removed when they quit.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

@RequiredArgsConstructor
public class PlayerListener implements PluginEventListener {
    private final PluginBootstrap plugin;
    private final Server server;

    /**
     * LOWEST runs this before other join handlers, so they can already find the wrapper; MONITOR
     * on quit runs last, so earlier quit handlers still see it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        BukkitPlayerSender.wrappers.put(player, BukkitPlayerSender.create(plugin, server, player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        BukkitPlayerSender.wrappers.remove(event.getPlayer());
    }
}
