package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface SessionListener2 {

    /**
     * May return null, so callers must check before using the holder.
     */
    @Nullable MessageHolder openSession(ProxiedPlayer2 nickPlayer, String host, boolean remember);

    void onJoin(ProxiedPlayer2 nickPlayer);

    void onMessage(ProxiedPlayer2 nickPlayer, String message, int state);

}
