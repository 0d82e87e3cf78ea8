/*
 * Keeps one entry per connected player in BungeeSender.sessions. An entry built by
 * BungeeSender.create is added after login and removed again on disconnect.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

/**
 * Lombok generates the constructor that takes the final proxy field.
 */
@RequiredArgsConstructor
public class LoginListener implements PluginListener {

    private final ProxyServer proxy;

    /**
     * Byte.MIN_VALUE is below every named priority, so this handler runs before other login
     * listeners and the session already exists when they react.
     */
    @EventHandler(priority = Byte.MIN_VALUE)
    public void onPostLogin(PostLoginEvent e) {
        ProxiedPlayer player = e.getPlayer();
        BungeeSender.sessions.put(player, BungeeSender.create(proxy, player));
    }

    /**
     * Byte.MAX_VALUE makes this run after other disconnect handlers, so they can still read the
     * player's session before it is removed.
     */
    @EventHandler(priority = Byte.MAX_VALUE)
    public void onDisconnect(PlayerDisconnectEvent e) {
        BungeeSender.sessions.remove(e.getPlayer());
    }
}
