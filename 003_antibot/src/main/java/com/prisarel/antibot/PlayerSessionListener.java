/*
 * Keeps BukkitPlayerSender.players matched to joining and leaving players, adding a new sender at
 * login and removing it at quit.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

@RequiredArgsConstructor
public class PlayerSessionListener implements EventRegistrar {

    private final AntiBotPlugin settings;
    private final Server server;

    /**
     * LOWEST runs first, so the sender exists before later login handlers look it up.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        BukkitPlayerSender.players.put(player, BukkitPlayerSender.create(settings, server, player));
    }

    /**
     * MONITOR runs last, so other quit handlers can still reach the sender.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        BukkitPlayerSender.players.remove(event.getPlayer());
    }
}
