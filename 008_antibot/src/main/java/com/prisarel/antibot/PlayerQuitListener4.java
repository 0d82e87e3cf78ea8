/*
 * Drops a quitting player from the shared bot cache.
 */
package com.prisarel.antibot;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener4 implements ConfigurableListener {

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent evt) {
        // Without this removal, the static cache would keep an entry for each player after they
        // leave.
        BukkitPlayer.botCache.remove(evt.getPlayer());
    }
}
