/*
 * Callbacks for ending a session and looking one up by name; lookupSession may return null, so
 * callers must check.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface SessionHandler {

    void onSessionEnd(PlayerSender originPlayer);

    @Nullable
    MessageHolder lookupSession(PlayerSender ourPlayer, String name, boolean isStrict);
}
