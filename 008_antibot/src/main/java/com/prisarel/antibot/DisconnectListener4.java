/*
 * Removes a player from the shared PendingPlayers collection when the Velocity proxy reports that
 * the player disconnected.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;

public class DisconnectListener4 implements PluginListener {

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        PendingPlayers.players.remove(event.getPlayer());
    }
}
