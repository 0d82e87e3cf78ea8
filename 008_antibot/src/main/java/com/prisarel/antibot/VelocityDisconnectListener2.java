/*
 * On each Velocity disconnect event, removes the leaving player from the shared PendingPlayers
 * cache so stale entries are not kept.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;

public class VelocityDisconnectListener2 implements VelocityListener3 {

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        PendingPlayers.cache.remove(event.getPlayer());
    }
}
