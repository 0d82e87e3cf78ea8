/*
 * Removes the quitting player from BukkitPlayer.botCache whenever a Bukkit PlayerQuitEvent reaches
 * this listener.
 */
package com.prisarel.antibot;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener3 implements ConfigurableListener {

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        BukkitPlayer.botCache.remove(e.getPlayer());
    }

}
