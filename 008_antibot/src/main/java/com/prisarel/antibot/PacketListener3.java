/*
 * Listener that creates a BotPhase, takes ByteWriter packets, and may react to ticks.
 */
package com.prisarel.antibot;

public interface PacketListener3 {

    BotPhase newSession();

    void onPacket(ByteWriter object);

    default void onTick() {
    }
}
