package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ActionHandler {

    void handle(ProxiedPlayer2 player);

    /**
     * The result may be null, so callers must check before use.
     */
    @Nullable
    MessageHolder process(ProxiedPlayer2 player, String input, boolean canExecuteCommands);
}
