/*
 * A contract to verify a player from connection details and later forget them. getInstance
 * delegates to VerifierFactory.create.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface PlayerVerifier {
    void verify(final Player player, final String name, final String channel, final int protocol, final int version, final int ping);
    void forget(final Player player);

    static PlayerVerifier getInstance() {
        return VerifierFactory.create();
    }
}
