/*
 * Keeps BungeeAudience.playerCache in step with who is online: each player gets an audience built
 * from the proxy once login completes, and the entry is dropped when they disconnect.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

public class LoginListener implements PluginListener {
    private final ProxyServer proxy;

    /**
     * BungeeCord runs lower priority values first, so -128 caches the audience before other
     * post-login handlers that may look it up.
     */
    @EventHandler(priority = -128)
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        BungeeAudience.playerCache.put(player, BungeeAudience.create(this.proxy, player));
    }

    /**
     * Priority 127 runs last, so other disconnect handlers can still read the cached audience
     * before it is removed.
     */
    @EventHandler(priority = 127)
    public void onDisconnect(PlayerDisconnectEvent event) {
        BungeeAudience.playerCache.remove(event.getPlayer());
    }

    public LoginListener(ProxyServer proxy) {
        this.proxy = proxy;
    }
}
