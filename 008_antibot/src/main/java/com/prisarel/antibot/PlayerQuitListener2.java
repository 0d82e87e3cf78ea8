/*
 * On each player quit, removes that player from BukkitPlayer.botCache so entries do not outlive
 * the player's session.
 */
package com.prisarel.antibot;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener2 implements ConfigurableListener {

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        BukkitPlayer.botCache.remove(event.getPlayer());
    }
}
