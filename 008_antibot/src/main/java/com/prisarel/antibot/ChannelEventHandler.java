package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ChannelEventHandler {
    void onJoin(ProxiedPlayer2 player);

    void onQuit(ProxiedPlayer2 player);

    /**
     * onChat may return null; callers must check before using the result.
     */
    @Nullable
    MessageHolder onChat(ProxiedPlayer2 player, String message, boolean renderPrefix);
}
