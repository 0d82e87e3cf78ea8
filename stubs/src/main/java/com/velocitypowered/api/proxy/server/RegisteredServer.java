// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;

import java.util.Collection;

public interface RegisteredServer {

    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();
}
