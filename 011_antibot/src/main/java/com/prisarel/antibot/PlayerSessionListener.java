/*
 * Keeps PlayerData.byPlayer in step with connected players, adding an entry built by
 * PlayerData.create at login and removing it at disconnect.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PlayerSessionListener implements PluginListener {

    private final ProxyServer proxy;

    /**
     * FIRST order puts the entry in place before login handlers with later order run.
     */
    @Subscribe(order = PostOrder.FIRST)
    public void onLogin(LoginEvent event) {
        Player player = event.getPlayer();
        PlayerData.byPlayer.put(player, PlayerData.create(proxy, player));
    }

    /**
     * LAST order lets disconnect handlers with earlier order still read the player's entry before
     * it is removed.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent event) {
        PlayerData.byPlayer.remove(event.getPlayer());
    }
}
