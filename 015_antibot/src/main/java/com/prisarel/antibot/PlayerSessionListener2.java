/*
 * Keeps PlayerAdapter.adapterCache in step with the players who are online: an entry built by
 * PlayerAdapter.initStrings is stored on join and removed on quit.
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
public class PlayerSessionListener2 implements ListenerModule {

    private final AbstractBukkitBootstrap manager;
    private final Server server;

    /**
     * LOWEST priority runs this join handler before the other listeners, so they can already find
     * the cached adapter.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        PlayerAdapter.adapterCache.put(player, PlayerAdapter.initStrings(manager, server, player));
    }

    /**
     * MONITOR priority runs last on quit, so the other quit handlers still see the entry before it
     * is removed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        PlayerAdapter.adapterCache.remove(event.getPlayer());
    }
}
