/*
 * Keeps the shared BukkitPlayer.players map in step with who is online. An entry is built from the
 * settings, server and player at login and removed at quit. Login runs at LOWEST priority so the
 * entry exists before later-priority handlers run.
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
public class LoginListener implements PluginListenerModule {

    private final PluginBootstrap settings;
    private final Server server;

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // MONITOR runs after every other quit handler, so those can still read the entry.
        BukkitPlayer.players.remove(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        BukkitPlayer.players.put(player,
                BukkitPlayer.create(settings, server, player));
    }
}
