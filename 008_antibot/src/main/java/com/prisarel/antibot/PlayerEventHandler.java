/*
 * Callbacks for a PlayerSender's chat and disconnect, plus a session lookup by name that may
 * return null and takes a create flag.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerEventHandler {

    void handleChat(PlayerSender sender, String message, int value);

    void handleDisconnect(PlayerSender sender);

    @Nullable
    MessageHolder findSession(PlayerSender sender, String name, boolean create);
}
