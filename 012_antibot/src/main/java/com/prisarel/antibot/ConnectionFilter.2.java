/*
 * Callbacks for a connecting player's session: join, quit and kick events, and a check on the
 * session that may return null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionFilter {

    void onJoin(PlayerSession session);

    void onQuit(PlayerSession session);

    void onKick(PlayerSession session, String reverseReason, int reverseLength);

    @Nullable
    NullableString checkSession(PlayerSession session, String reverseReason, boolean login);

}
