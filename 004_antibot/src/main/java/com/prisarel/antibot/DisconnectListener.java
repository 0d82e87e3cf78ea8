/*
 * Keeps a per-player wrapper cache in step with proxy sessions. On login, a wrapper built from the
 * proxy and the player is stored in VelocityPlayers.playerCache. On disconnect, that entry is
 * removed, so the cache holds only players whose login event was seen and who have not yet
 * disconnected.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DisconnectListener implements VelocityEventRegistrar {

    private final ProxyServer proxy;

    /**
     * FIRST order stores the wrapper before handlers at later orders on the same login event run,
     * so they can find the entry.
     */
    @Subscribe(
            order = PostOrder.FIRST
    )
    public void onLogin(LoginEvent event) {
        Player player = event.getPlayer();
        VelocityPlayers.playerCache.put(player, VelocityPlayers.createWrapper(proxy, player));
    }

    /**
     * LAST order keeps the entry readable by every other disconnect handler until they have all
     * run.
     */
    @Subscribe(
            order = PostOrder.LAST
    )
    public void onDisconnect(DisconnectEvent event) {
        VelocityPlayers.playerCache.remove(event.getPlayer());
    }

}
