/*
 * On each DisconnectEvent, removes the leaving player from VelocityPlayer.pending, so pending
 * never keeps an entry for someone who has left.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;

public class DisconnectListener2 implements VelocityListener3 {

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        VelocityPlayer.pending.remove(event.getPlayer());
    }
}
