/*
 * Session callbacks for opening a session for a host, which may return null, joining, and
 * messages.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface SessionListener2 {

    @Nullable MessageHolder openSession(PlayerSender nickPlayer, String host, boolean remember);

    void onJoin(PlayerSender nickPlayer);

    void onMessage(PlayerSender nickPlayer, String message, int state);

}
