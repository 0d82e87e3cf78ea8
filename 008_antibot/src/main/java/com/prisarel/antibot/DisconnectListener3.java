/*
 * Listener that drops a player's cached entry when that player disconnects from the proxy.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.event.EventHandler;

public class DisconnectListener3 implements PluginListener2 {

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        // Without this, cache entries would outlive the player's connection.
        BungeePlayer.playerCache.remove(event.getPlayer());
    }

}
