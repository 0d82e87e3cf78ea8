/*
 * Keeps PlayerSession.sessions in step with the players on the Velocity proxy: a session is built
 * and stored for each player who logs in, and removed when that player disconnects.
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
public class LoginListener2 implements VelocityListener {

    private final AbstractVelocityBootstrap config;
    private final ProxyServer proxy;

    /**
     * FIRST order runs this ahead of later login handlers, so they can already find the session.
     */
    @Subscribe(order = PostOrder.FIRST)
    public void onLogin(LoginEvent e) {
        Player player = e.getPlayer();
        PlayerSession.sessions.put(player, PlayerSession.create(config, proxy, player));
    }

    /**
     * LAST order keeps the session available to every earlier disconnect handler.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent e) {
        PlayerSession.sessions.remove(e.getPlayer());
    }
}
