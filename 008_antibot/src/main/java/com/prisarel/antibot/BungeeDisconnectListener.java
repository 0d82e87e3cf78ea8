/*
 * On each BungeeCord player disconnect, removes that player from BungeePlayer's shared playerCache
 * so cached entries do not outlive the connection.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.event.EventHandler;

public class BungeeDisconnectListener implements PluginListener2 {

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        BungeePlayer.playerCache.remove(event.getPlayer());
    }
}
