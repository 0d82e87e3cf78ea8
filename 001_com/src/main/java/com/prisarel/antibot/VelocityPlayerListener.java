/*
 * Keeps the shared VelocityPlayer.players map in step with connections on a Velocity proxy. On
 * login, as one of the first handlers, it stores a VelocityPlayer built from the proxy and the
 * player. On disconnect, as one of the last handlers, it removes that player's entry.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

public class VelocityPlayerListener implements VelocityRegistrar {

    private final ProxyServer proxy;

    public VelocityPlayerListener(ProxyServer proxy) {
        this.proxy = proxy;
    }

    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent e) {
        VelocityPlayer.players.remove(e.getPlayer());
    }

    @Subscribe(order = PostOrder.FIRST)
    public void onLogin(LoginEvent e) {
        Player p = e.getPlayer();
        // put replaces any earlier entry for the same Player, so a repeated login event leaves one
        // wrapper per player.
        VelocityPlayer.players.put(p, VelocityPlayer.create(proxy, p));
    }

}
