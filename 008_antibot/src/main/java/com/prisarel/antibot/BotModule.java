package com.prisarel.antibot;

/**
 * Implementers need only accept and current; onStart and onStop default to doing nothing.
 */
public interface BotModule {

    default void onStart() {
    }

    void accept(ByteWriter writer);

    default void onStop() {
    }

    BotPhase current();
}
