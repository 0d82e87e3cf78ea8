/*
 * Contract for a handler that takes a ByteWriter in handle and exposes its ConnectionState;
 * onStart and onStop default to doing nothing.
 */
package com.prisarel.antibot;

public interface AntiBotHandler {
    default void onStart() {}

    void handle(ByteWriter data);

    default void onStop() {}

    ConnectionState getSettings();
}
