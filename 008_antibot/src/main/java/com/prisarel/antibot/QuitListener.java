package com.prisarel.antibot;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Bukkit listener that removes a quitting player from BukkitPlayer.botCache, so cache entries do
 * not outlive the session.
 */
public class QuitListener implements ConfigurableListener {

    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event) {
        BukkitPlayer.botCache.remove(event.getPlayer());
    }

}
