/*
 * Declares the anti-bot callbacks for player join, quit and per-tick events, plus a verify check
 * that may return null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface AntiBotManager {

    void handleJoin(PlayerSender player, String nickname, int reason);

    void handleQuit(PlayerSender player);

    void handleTick(PlayerSender player);

    @Nullable MessageHolder verify(PlayerSender player, String nickname, boolean ignoreWhitelist);

}
