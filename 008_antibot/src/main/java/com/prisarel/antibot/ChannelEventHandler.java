/*
 * Callbacks for player join, quit and chat; onChat may return null instead of a message holder.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ChannelEventHandler {
    void onJoin(PlayerSender player);

    void onQuit(PlayerSender player);

    @Nullable
    MessageHolder onChat(PlayerSender player, String message, boolean renderPrefix);
}
