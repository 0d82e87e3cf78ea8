package com.prisarel.antibot;

/**
 * Exposes a BotPhase handler, and offers onStart as an optional hook that is empty by default.
 */
public interface Reloadable {

    default void onStart() {

    }

    BotPhase getHandler();

}
