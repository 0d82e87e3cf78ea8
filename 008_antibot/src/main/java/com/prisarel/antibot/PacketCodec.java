/*
 * Contract for packets that encode through a ByteWriter and report a BotPhase.
 */
package com.prisarel.antibot;

public interface PacketCodec {

    void encode(ByteWriter byteWriter);

    BotPhase getState();

    default void flush() {
        // do nothing
    }
}
