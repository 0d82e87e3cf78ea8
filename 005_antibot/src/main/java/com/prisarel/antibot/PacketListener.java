/*
 * Listens for packets on the Protocol given by getChannel; the open and close hooks default to
 * doing nothing.
 */
package com.prisarel.antibot;

public interface PacketListener {

    Protocol getChannel();

    default void onOpen() {}

    void handle(PacketCodec2 packetCodec);

    default void onClose() {}
}
