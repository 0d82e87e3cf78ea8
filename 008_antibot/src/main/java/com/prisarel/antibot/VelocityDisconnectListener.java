package com.prisarel.antibot;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;

/**
 * On each Velocity disconnect event, removes the leaving player from VelocityPlayer.playerCache,
 * the same cleanup the Bukkit quit listener performs.
 */
public class VelocityDisconnectListener implements VelocityListener3 {

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        VelocityPlayer.playerCache.remove(event.getPlayer());
    }
}
