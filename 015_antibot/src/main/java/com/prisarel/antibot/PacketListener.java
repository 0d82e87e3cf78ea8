/*
 * Receives packets via handle; open and close hooks do nothing by default.
 */
package com.prisarel.antibot;

public interface PacketListener {

    void handle(Packet packet);

    default void onOpen() {
    }

    default void onClose() {
    }

    AddressSource getSource();
}
