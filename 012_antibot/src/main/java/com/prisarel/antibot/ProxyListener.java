/*
 * Keeps the static ProxyBotPlayer.players map in step with Velocity connections by storing a new
 * wrapper at login and dropping it at disconnect.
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
public class ProxyListener implements VelocityListenerRegistrar {

    private final PluginCore plugin;
    private final ProxyServer proxy;

    /**
     * FIRST order stores the entry before later login listeners run, and a repeat login for the
     * same Player key replaces the old entry.
     */
    @Subscribe(order = PostOrder.FIRST)
    public void onLogin(LoginEvent event) {
        Player player = event.getPlayer();
        ProxyBotPlayer.players.put(player, ProxyBotPlayer.create(plugin, proxy, player));
    }

    /**
     * LAST order leaves the entry in place until every other disconnect listener has run.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent event) {
        ProxyBotPlayer.players.remove(event.getPlayer());
    }
}
