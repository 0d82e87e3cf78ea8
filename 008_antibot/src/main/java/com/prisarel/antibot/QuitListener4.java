/*
 * On a Bukkit player quit, removes that player from BukkitPlayer.botCache so the entry does not
 * linger.
 */
package com.prisarel.antibot;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

public class QuitListener4 implements ConfigurableListener {
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        BukkitPlayer.botCache.remove(event.getPlayer());
    }
}
