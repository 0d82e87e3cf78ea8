package com.prisarel.antibot;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import lombok.Generated;

public class VelocityPlayerTracker implements VelocityRegistrable {
    private final ProxyServer proxy;

    @Subscribe(order=PostOrder.LAST)
    public void onDisconnect(DisconnectEvent event) {
        SessionRegistry.sessions.remove(event.getPlayer());
    }

    @Subscribe(order=PostOrder.FIRST)
    public void onLogin(LoginEvent loginEvent) {
        Player player = loginEvent.getPlayer();
        SessionRegistry.sessions.put(player, SessionRegistry.createSession(this.proxy, player));
    }

    @Generated
    public VelocityPlayerTracker(ProxyServer proxy) {
        this.proxy = proxy;
    }
}
