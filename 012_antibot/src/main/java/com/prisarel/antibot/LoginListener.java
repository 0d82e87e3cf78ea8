/*
 * Keeps BukkitPlayerAdapter.players in step with joining and leaving players. The adapter is
 * stored at LOWEST priority, so it exists before handlers at higher priorities run, and removed at
 * MONITOR, after other quit handlers.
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

    private final PluginBootstrap manager;
    private final Server server;

    @EventHandler(priority = EventPriority.LOWEST)
    public void onLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        BukkitPlayerAdapter.players.put(player, BukkitPlayerAdapter.create(this.manager, this.server, player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        BukkitPlayerAdapter.players.remove(event.getPlayer());
    }

}
