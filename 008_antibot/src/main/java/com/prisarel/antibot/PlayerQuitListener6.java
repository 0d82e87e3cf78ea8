/*
 * Removes each quitting player from the shared static BukkitPlayer.botCache, so entries do not
 * outlive the session.
 */
package com.prisarel.antibot;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener6 implements ConfigurableListener {

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        BukkitPlayer.botCache.remove(event.getPlayer());
    }

}
