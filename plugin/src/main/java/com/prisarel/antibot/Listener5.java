/*
 * Handler with optional start and stop hooks around required handle.
 */
package com.prisarel.antibot;

public interface Listener5 {
    default void onStart() {
    }

    void handle(ByteWriter writer);

    default void onStop() {
    }
}
