/*
 * Receives packets through handle; the open and close hooks default to doing nothing.
 */
package com.prisarel.antibot;

public interface PacketHandler3 {
    Channel2 getHandler();

    default void onOpen() {}

    void handle(Packet packet);

    default void onClose() {}
}
