package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface SessionHandler {

    void onSessionEnd(ProxiedPlayer2 originPlayer);

    /**
     * Callers must handle null when no matching session exists.
     */
    @Nullable
    MessageHolder lookupSession(ProxiedPlayer2 ourPlayer, String name, boolean isStrict);
}
