/*
 * Two-step contract: handle acts on a player, and process turns that player's input into a
 * MessageHolder or null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ActionHandler {

    void handle(PlayerSender player);

    @Nullable
    MessageHolder process(PlayerSender player, String input, boolean canExecuteCommands);
}
