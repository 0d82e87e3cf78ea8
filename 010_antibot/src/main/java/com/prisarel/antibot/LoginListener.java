/*
 * Keeps SessionRegistry's session map in step with player connections: a session is created and
 * stored when a player logs in and removed when the player disconnects.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class LoginListener implements VelocityLoaderRegistrar {

    private final AbstractVelocityBootstrap registry;
    private final ProxyServer proxy;

    /**
     * FIRST order stores the session before other login listeners run, so they can already look it
     * up.
     */
    @Subscribe(order = PostOrder.FIRST)
    public void onLogin(LoginEvent event) {
        Player player = event.getPlayer();
        SessionRegistry.sessions.put(player, SessionRegistry.createSession(registry, proxy, player));
    }

    /**
     * LAST order removes the session only after every other disconnect listener has run.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent event) {
        SessionRegistry.sessions.remove(event.getPlayer());
    }

}
