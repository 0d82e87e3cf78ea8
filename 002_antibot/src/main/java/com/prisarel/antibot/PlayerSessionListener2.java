/*
 * Keeps the shared BungeePlayer.sessions map in step with logins and disconnects, adding an entry
 * after login and removing it on disconnect.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor
public class PlayerSessionListener2 implements PluginListener {

    private final BungeeAntiBotBootstrap store;
    private final ProxyServer proxy;

    /**
     * The lowest priority value runs first, so the session exists before other post-login handlers
     * run.
     */
    @EventHandler(priority = Byte.MIN_VALUE)
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        BungeePlayer.sessions.put(player, BungeePlayer.create(store, proxy, player));
    }

    /**
     * The highest priority value runs last, so other disconnect handlers can still find the
     * session.
     */
    @EventHandler(priority = Byte.MAX_VALUE)
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        BungeePlayer.sessions.remove(event.getPlayer());
    }
}
