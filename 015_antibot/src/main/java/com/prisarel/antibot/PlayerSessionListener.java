/*
 * Keeps PlayerAdapter.adapterCache in step with who is online by storing a freshly built adapter
 * at login and removing it at quit. Login runs at LOWEST priority, so the adapter exists before
 * later login handlers run. Quit runs at MONITOR, after other quit handlers.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

@AllArgsConstructor
public class PlayerSessionListener implements ListenerModule {

    private final AbstractBukkitBootstrap plugin;
    private final Server server;

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        // put replaces any adapter already stored for this player.
        PlayerAdapter.adapterCache.put(player, PlayerAdapter.initStrings(plugin, server, player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        PlayerAdapter.adapterCache.remove(event.getPlayer());
    }
}
