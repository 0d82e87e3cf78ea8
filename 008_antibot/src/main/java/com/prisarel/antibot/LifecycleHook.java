package com.prisarel.antibot;

/**
 * Start and stop hooks do nothing by default, so implementers override only what they need.
 */
public interface LifecycleHook {

    default void onStart() {
    }
    default void onStop() {
    }
    BotPhase getRegistry();
}
