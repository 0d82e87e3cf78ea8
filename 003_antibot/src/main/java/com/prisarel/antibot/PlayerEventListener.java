/*
 * Keeps one session per logged-in player in the shared registry map, keyed by the Player: login
 * builds a session from the plugin, proxy and player and stores it, and disconnect removes that
 * entry.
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
public class PlayerEventListener implements VelocityListenerRegistrar {

    private final AbstractAntiBotPlugin plugin;
    private final ProxyServer proxy;

    /**
     * LAST order means disconnect handlers with an earlier order still find the session before it
     * is removed.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        PlayerSessionRegistry.sessions.remove(player);
    }

    /**
     * FIRST order stores the session before handlers with a later order see the login.
     */
    @Subscribe(order = PostOrder.FIRST)
    public void onLogin(LoginEvent event) {
        Player player = event.getPlayer();
        PlayerSession session = PlayerSessionRegistry.createSession(plugin, proxy, player);
        PlayerSessionRegistry.sessions.put(player, session);
    }
}
