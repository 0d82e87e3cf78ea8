/*
 * Keeps a per-player session map in step with the proxy: each player gets a session created at
 * post-login and drops it at disconnect, both keyed by the ProxiedPlayer.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor
public class ProxyPlayerListener implements BungeeRegistrable {

    private final BungeeBootstrap plugin;
    private final ProxyServer proxy;

    /**
     * Byte priority 127 is above HIGHEST, so this removal runs after every handler at the standard
     * priorities, which can still read the session first.
     */
    @EventHandler(priority = 127)
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        BungeeAntiBotPlayer.sessions.remove(event.getPlayer());
    }

    /**
     * Priority -128 is below LOWEST, so the session exists before handlers at the standard
     * priorities run for this login.
     */
    @EventHandler(priority = -128)
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        BungeeAntiBotPlayer.sessions.put(player, BungeeAntiBotPlayer.create(plugin, proxy, player));
    }
}
