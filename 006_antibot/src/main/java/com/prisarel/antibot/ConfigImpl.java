package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor
public class ConfigImpl implements PluginListenerRegistrar {

    private final ProxyServer proxy;

    @EventHandler(priority = -128)
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        BungeeProxiedPlayer.players.put(player, BungeeProxiedPlayer.create(proxy, player));
    }

    @EventHandler(priority = 127)
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        BungeeProxiedPlayer.players.remove(event.getPlayer());
    }
}
