/*
 * Drops a player's BungeePlayer.playerCache entry when they disconnect, so the cache keeps no
 * departed players.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.event.EventHandler;

public class DisconnectListener8 implements PluginListener2 {

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        BungeePlayer.playerCache.remove(event.getPlayer());
    }
}
