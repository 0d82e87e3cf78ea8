/*
 * Keeps a per-player adapter map in step with who is online: a join stores an adapter built from
 * the bootstrap, server and player, and a quit removes it. The join handler runs at LOWEST
 * priority, so the entry exists before later handlers; quit runs at MONITOR, after them.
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
public class PlayerJoinQuitListener implements PluginListenerModule {

    private final PluginBootstrap manager;
    private final Server server;

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        BukkitPlayerAdapter.players.remove(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        BukkitPlayerAdapter.players.put(player, BukkitPlayerAdapter.create(manager, server, player));
    }
}
