/*
 * On a Velocity disconnect, drops the leaving player from VelocityPlayer.pending so the entry does
 * not outlive the connection.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;

public class DisconnectListener5 implements VelocityListener3 {
    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        VelocityPlayer.pending.remove(event.getPlayer());
    }
}
