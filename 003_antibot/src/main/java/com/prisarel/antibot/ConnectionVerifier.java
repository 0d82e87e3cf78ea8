/*
 * Contract for handling and verifying joining players; getInstance returns whatever InstanceHolder
 * provides.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface ConnectionVerifier {

    void handleJoin(Player player, String hostname, String address, int maxBots, int botThreshold, int t);

    void verifyPlayer(Player player);

    static ConnectionVerifier getInstance() {
        return InstanceHolder.getInstance();
    }
}
