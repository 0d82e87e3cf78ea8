/*
 * Receives packets as ByteWriter through handle. onOpen and onClose default to doing nothing.
 */
package com.prisarel.antibot;

public interface PacketHandler4 {

    default void onOpen() {
    }

    public void handle(ByteWriter writer);

    default void onClose() {
    }
}
