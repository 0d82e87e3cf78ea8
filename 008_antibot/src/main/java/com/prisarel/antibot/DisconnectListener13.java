/*
 * On a Velocity disconnect event, drops that player from PlayerTracker.pending so no entry
 * lingers.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;

public class DisconnectListener13 implements PluginListener {

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        PlayerTracker.pending.remove(event.getPlayer());
    }

}
