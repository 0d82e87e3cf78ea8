/*
 * Declares callbacks for a player session's join, command verification (which may return null),
 * command handling with a limit, and quit.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface AuthEventListener {
    void onJoin(PlayerSession session);

    @Nullable ChatResult verify(PlayerSession session, String command, boolean recording);

    void onCommand(PlayerSession session, String command, int limit);

    void onQuit(PlayerSession session);
}
