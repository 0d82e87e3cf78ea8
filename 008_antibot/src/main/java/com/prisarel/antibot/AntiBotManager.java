package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface AntiBotManager {

    void handleJoin(ProxiedPlayer2 player, String nickname, int reason);

    void handleQuit(ProxiedPlayer2 player);

    void handleTick(ProxiedPlayer2 player);

    /**
     * May return null, so callers must check before using the message.
     */
    @Nullable MessageHolder verify(ProxiedPlayer2 player, String nickname, boolean ignoreWhitelist);

}
