/*
 * On each player disconnect, removes that player's entry from the shared static
 * BungeePlayer.playerCache, so no cached entry outlives the connection.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.event.EventHandler;

public class PlayerDisconnectListener implements PluginListener2 {

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent e) {
        BungeePlayer.playerCache.remove(e.getPlayer()); // clear caches on player disconnect
    }
}
