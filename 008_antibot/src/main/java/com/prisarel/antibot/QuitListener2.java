/*
 * When a player leaves, drops that player's entry from botCache so cached bot state does not
 * outlive the session.
 */
package com.prisarel.antibot;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

public class QuitListener2 implements ConfigurableListener
{

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event)
    {
        BukkitPlayer.botCache.remove(event.getPlayer());
    }

}
