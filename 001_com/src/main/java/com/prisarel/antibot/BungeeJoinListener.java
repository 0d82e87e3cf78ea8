/*
 * Keeps ProxyPlayerFactory.sessions in step with player logins: a session built by
 * ProxyPlayerFactory.proxy is stored when login completes and removed on disconnect.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

public class BungeeJoinListener implements ListenerRegistrar {
    private final ProxyServer proxy;

    /**
     * Byte.MAX_VALUE is the latest priority, so other disconnect handlers run first and can still
     * read the session.
     */
    @EventHandler(priority = Byte.MAX_VALUE)
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        ProxyPlayerFactory.sessions.remove(event.getPlayer());
    }

    /**
     * Byte.MIN_VALUE runs before every other post-login handler, so the session already exists
     * when they run.
     */
    @EventHandler(priority = Byte.MIN_VALUE)
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        ProxyPlayerFactory.sessions.put(player, ProxyPlayerFactory.proxy(proxy, player));
    }

    public BungeeJoinListener(ProxyServer proxy) {
        this.proxy = proxy;
    }
}
