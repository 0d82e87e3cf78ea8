/*
 * Keeps PlayerSession.sessions in step with Velocity connections: a session is created and stored
 * when a player logs in and removed when they disconnect.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class LoginListener implements VelocityListener {

    private final PluginContext settings;
    private final ProxyServer proxy;

    /**
     * FIRST order puts the session in place before listeners with later order handle the login. A
     * second login by the same player key replaces the stored session.
     */
    @Subscribe(order = PostOrder.FIRST)
    public void onLogin(LoginEvent event) {
        Player player = event.getPlayer();
        PlayerSession.sessions.put(player, PlayerSession.create(settings, proxy, player));
    }

    /**
     * LAST order removes the session only after listeners with earlier order have handled the
     * disconnect.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent event) {
        PlayerSession.sessions.remove(event.getPlayer());
    }
}
