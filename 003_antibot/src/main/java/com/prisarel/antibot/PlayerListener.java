/*
 * Keeps the shared per-player session map in step with the proxy: a session is created and stored
 * at post-login and removed at disconnect.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

@AllArgsConstructor
public class PlayerListener implements ChannelCallback {

    private final Plugin service;
    private final ProxyServer proxy;

    /**
     * The lowest byte priority runs this before other post-login handlers, so the session already
     * exists when they run.
     */
    @EventHandler(priority = -128)
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        // put replaces any session already stored for the same player.
        PlayerSessions.sessions.put(player, PlayerSessions.create(service, proxy, player));
    }

    /**
     * The highest byte priority runs this after other disconnect handlers, so they can still reach
     * the session.
     */
    @EventHandler(priority = 127)
    public void onDisconnect(PlayerDisconnectEvent event) {
        PlayerSessions.sessions.remove(event.getPlayer());
    }

}
