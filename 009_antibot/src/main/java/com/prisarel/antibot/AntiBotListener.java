/*
 * Keeps VelocityPlayer.PLAYERS, a map keyed by the proxy's Player, in step with connections. On
 * login it stores a VelocityPlayer built from the proxy and that player, and on disconnect it
 * removes the entry. Login runs FIRST so later login handlers already find the entry, and
 * disconnect runs LAST so earlier disconnect handlers still see it.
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
public class AntiBotListener implements VelocityListener {

    private final ProxyServer proxy;

    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        VelocityPlayer.PLAYERS.remove(player);
    }

    @Subscribe(order = PostOrder.FIRST)
    public void onLogin(LoginEvent event) {
        Player player = event.getPlayer();
        VelocityPlayer.PLAYERS.put(player, VelocityPlayer.create(proxy, player));
    }
}
