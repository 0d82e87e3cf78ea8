/*
 * Packet carrying one int, encoded as a VarInt regardless of protocol version, and reporting the
 * VAR_INT packet type.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class VarIntPacket implements Packet {
    private final int value;

    @Override
    public void encode(ByteBuf buf, ProtocolVersion version) {
        IntCodec.writeVarInt(buf, value);
    }

    @Override
    public PacketType getSettings() {
        return PacketType.VAR_INT;
    }

    public VarIntPacket(int value) {
        this.value = value;
    }
}
