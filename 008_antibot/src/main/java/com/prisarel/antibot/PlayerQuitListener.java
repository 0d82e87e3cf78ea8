package com.prisarel.antibot;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Removes each quitting Bukkit player from BukkitPlayer.botCache, so cache entries end when the
 * player leaves.
 */
public class PlayerQuitListener implements ConfigurableListener {

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        BukkitPlayer.botCache.remove(event.getPlayer());
    }
}
