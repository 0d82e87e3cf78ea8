/*
 * Keeps ProxyPlayer.sessions in step with Velocity connections: a wrapper is built and stored at
 * login and removed at disconnect. Login subscribes FIRST so later login handlers find the entry;
 * disconnect subscribes LAST so earlier disconnect handlers still see it.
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
public class VelocityLoginListener implements VelocityListener {

    private final ProxyHolder holder;
    private final ProxyServer server;

    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent event) {
        ProxyPlayer.sessions.remove(event.getPlayer());
    }

    @Subscribe(order = PostOrder.FIRST)
    public void onLogin(LoginEvent event) {
        Player player = event.getPlayer();
        ProxyPlayer.sessions.put(player, ProxyPlayer.create(holder, server, player));
    }
}
