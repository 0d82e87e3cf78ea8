/*
 * When a PlayerDisconnectEvent fires, deletes the player's key from BungeePlayer.playerCache, the
 * cache shared by every class that reads it.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.event.EventHandler;

public class SessionDisconnectListener implements PluginListener2 {

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent e) {
        BungeePlayer.playerCache.remove(e.getPlayer()); // clear caches on player disconnect
    }
}
