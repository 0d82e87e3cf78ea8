package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * A packet of the client protocol: encode reads its fields from a received buffer, write puts them
 * into one to be sent, each in the form of the given protocol version. A packet that only travels
 * one way leaves the other direction empty.
 */
public interface PacketEncoder {

    default void encode(ByteBuf buf, PacketContext context) {
    }

    default void write(ByteBuf buf, PacketContext context) {
    }
}
