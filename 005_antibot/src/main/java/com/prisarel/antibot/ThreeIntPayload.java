/*
 * Payload of kind CONNECTED carrying three ints fixed at construction.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

/**
 * Writes three 32-bit integer values into the payload.
 */
@AllArgsConstructor
public class ThreeIntPayload implements PacketCodec {

    private final int first;
    private final int second;
    private final int third;

    @Override
    public ProtectionMode getType() {
        return ProtectionMode.CONNECTED;
    }

    /**
     * Writes first, second and third in that order as big-endian ints; flags is not consulted.
     */
    @Override
    public void decode3(ByteBuf buf, PacketType flags) {
        buf.writeInt(this.first);
        buf.writeInt(this.second);
        buf.writeInt(this.third);
    }
}
