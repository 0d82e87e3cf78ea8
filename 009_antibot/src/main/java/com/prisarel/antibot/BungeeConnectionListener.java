/*
 * Keeps the shared ProxyUtils.players map in step with who is online. It adds an entry built by
 * ProxyUtils.create after login and removes it on disconnect.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor
public class BungeeConnectionListener implements PluginListener {

    private final ProxyServer proxy;

    /**
     * Priority -128 runs the insert ahead of handlers with higher priority, and 127 runs the
     * removal after them.
     */
    @EventHandler(priority = -128)
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        ProxyUtils.players.put(player, ProxyUtils.create(proxy, player));
    }

    @EventHandler(priority = 127)
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        ProxyUtils.players.remove(event.getPlayer());
    }
}
