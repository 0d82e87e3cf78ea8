/*
 * Callbacks for player join, leave, disconnect and login, where onLogin may return null instead of
 * a message.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionListener3 {

    void onJoin(PlayerSender player, String address, int port);

    void onLeave(PlayerSender player);

    void onDisconnect(PlayerSender player);

    @Nullable
    MessageHolder onLogin(PlayerSender player, String vHost, boolean unverified);

}
