/*
 * Velocity listener that removes each disconnecting player from PendingPlayers.players, so entries
 * do not outlive the connection.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;

public class DisconnectListener10 implements PluginListener {

    @Subscribe
    public void onDisconnect(DisconnectEvent e) {
        PendingPlayers.players.remove(e.getPlayer());
    }

}
