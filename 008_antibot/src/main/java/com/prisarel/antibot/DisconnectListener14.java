/*
 * Removes the player from BungeePlayer's shared playerCache whenever the BungeeCord proxy fires a
 * PlayerDisconnectEvent for them.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.event.EventHandler;

public class DisconnectListener14 implements PluginListener2 {

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        BungeePlayer.playerCache.remove(event.getPlayer());
    }
}
