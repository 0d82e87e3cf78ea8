/*
 * Keeps the map BukkitPlayerSender2.players in step with who is online. A join adds an entry built
 * by BukkitPlayerSender2.create, and a quit removes it. Join runs at LOWEST priority, so the entry
 * exists before later join handlers run. Quit runs at MONITOR, after the other quit handlers.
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
public class JoinQuitListener implements EventRegistrar {

    private final AntiBotPlugin2 plugin;
    private final Server server;

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // put replaces any entry already held under an equal key.
        BukkitPlayerSender2.players.put(player, BukkitPlayerSender2.create(plugin, server, player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        BukkitPlayerSender2.players.remove(event.getPlayer());
    }
}
