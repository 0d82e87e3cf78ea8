// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public final class ServerPostConnectEvent {

    private final Player player;
    private final RegisteredServer previousServer;

    public ServerPostConnectEvent(Player player, RegisteredServer previousServer) {
        this.player = player;
        this.previousServer = previousServer;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getPreviousServer() {
        return previousServer;
    }
}
