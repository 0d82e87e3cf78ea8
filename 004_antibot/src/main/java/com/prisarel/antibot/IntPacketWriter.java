/*
 * Outbound packet whose body is a single int, written with PacketCodec.writeVarIntCompact. The
 * protocol version plays no part in the encoding.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntPacketWriter implements Packet {

    private final int value;

    public IntPacketWriter(int value) {
        this.value = value;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        PacketCodec.writeVarIntCompact(buf, value);
    }

    @Override
    public PacketType getType() {
        return PacketType.OUTBOUND;
    }
}
