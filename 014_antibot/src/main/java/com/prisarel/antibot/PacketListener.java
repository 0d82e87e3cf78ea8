/*
 * Listener with handle and getInfo required, plus no-op onStart and onStop.
 */
package com.prisarel.antibot;

public interface PacketListener {

    default void onStart() {
    }

    void handle(Message2 message2);

    BotState getInfo();

    default void onStop() {
    }
}
