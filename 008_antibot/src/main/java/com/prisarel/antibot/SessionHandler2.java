package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface SessionHandler2 {

    void open(ProxiedPlayer2 player, String address, int protocol);

    void release(ProxiedPlayer2 player);

    void remove(ProxiedPlayer2 player);

    /**
     * The result may be null, so callers must check before using it.
     */
    @Nullable MessageHolder lookup(ProxiedPlayer2 player, String name, boolean allowCache);

}
