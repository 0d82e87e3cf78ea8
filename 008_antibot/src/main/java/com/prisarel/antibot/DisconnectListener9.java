/*
 * Removes the leaving player's entry from BungeePlayer.playerCache when BungeeCord fires its
 * disconnect event, using the player object as the key.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.event.EventHandler;

public class DisconnectListener9 implements PluginListener2 {

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        BungeePlayer.playerCache.remove(event.getPlayer());
    }

}
