/*
 * Keeps ProxyPlayerAdapter.instances holding one adapter per connected BungeeCord player. An
 * adapter built from the proxy and the player is stored after login and removed again on
 * disconnect.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor
public class LoginListener implements PluginListenerRegistrar {

    private final ProxyServer proxy;

    /**
     * Priority 127 is the largest byte value, so in BungeeCord's ascending priority order the
     * removal runs after every handler with a lower priority.
     */
    @EventHandler(priority = 127)
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        ProxiedPlayer player = event.getPlayer();
        ProxyPlayerAdapter.instances.remove(player);
    }

    /**
     * Priority -128 puts the creation ahead of other post-login handlers, so they can already find
     * the adapter.
     */
    @EventHandler(priority = -128)
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        ProxyPlayerAdapter playerAdapter = ProxyPlayerAdapter.create(proxy, player);
        ProxyPlayerAdapter.instances.put(player, playerAdapter);
    }
}
