/*
 * Removes a quitting player from BukkitPlayer.botCache so cached entries do not outlast the
 * session.
 */
package com.prisarel.antibot;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener7 implements ConfigurableListener {

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        BukkitPlayer.botCache.remove(event.getPlayer());
    }
}
