/*
 * Keeps ClientConnection.connections in step with the proxy's players: an entry is created for
 * each player after login and removed on disconnect.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor
public class PlayerListener implements ProxyListener {

    private final AntiBotPlugin core;
    private final ProxyServer proxy;

    /**
     * BungeeCord runs handlers in ascending priority order, so -128 runs this before handlers at
     * the named priorities.
     */
    @EventHandler(priority = -128)
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        // put replaces any earlier entry for the same player.
        ClientConnection.connections.put(player, ClientConnection.create(core, proxy, player));
    }

    /**
     * Priority 127 runs last, so other disconnect handlers still find the player's entry.
     */
    @EventHandler(priority = 127)
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        ClientConnection.connections.remove(event.getPlayer());
    }
}
