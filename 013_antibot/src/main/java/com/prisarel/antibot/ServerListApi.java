/*
 * Keeps a shared player cache in step with the proxy's sessions: a login stores a wrapper built
 * from the proxy and the player, and a disconnect removes that player's entry.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

public class ServerListApi implements VelocityListener {

    private final ProxyServer proxy;

    public ServerListApi(ProxyServer proxy) {
        this.proxy = proxy;
    }

    /**
     * Runs last among disconnect listeners, so handlers that run earlier for the same event still
     * find the cached wrapper before it is dropped.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent e) {
        ProxyPlayer.playerCache.remove(e.getPlayer());
    }

    /**
     * Runs first among login listeners, so the wrapper is already cached when later login handlers
     * run.
     */
    @Subscribe(order = PostOrder.FIRST)
    public void onLogin(LoginEvent e) {
        Player player = e.getPlayer();
        ProxyPlayer.playerCache.put(player, ProxyPlayer.wrap(proxy, player));
    }
}
