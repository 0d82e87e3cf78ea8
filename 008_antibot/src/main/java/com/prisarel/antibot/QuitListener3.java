/*
 * Listens for Bukkit player quits and removes the departing player from BukkitPlayer.botCache, so
 * the cache does not keep entries for players who have left.
 */
package com.prisarel.antibot;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

public class QuitListener3 implements ConfigurableListener {

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        BukkitPlayer.botCache.remove(event.getPlayer());
    }

}
