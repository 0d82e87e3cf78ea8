/*
 * Callback contract for acting on a ConnectedPlayer: sending a message, removing, clearing, and a
 * lookup whose result may be null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerActionHandler {
    void sendMessage(ConnectedPlayer player, String message, int value);

    void removePlayer(ConnectedPlayer player);

    @Nullable
    ActionResult findEntry(ConnectedPlayer player, String key, boolean flag);

    void clearPlayer(ConnectedPlayer player);
}
