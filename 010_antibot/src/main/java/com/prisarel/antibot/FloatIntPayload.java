/*
 * Outbound packet of type FLOAT_INT_PAYLOAD that writes a float and then two VarInt ids; the
 * protocol context is ignored, so the layout is the same for every version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FloatIntPayload implements Packet {
    private final float value;
    private final int sourceId;
    private final int targetId;

    @Override
    public AntiBotMode getType() {
        return AntiBotMode.FLOAT_INT_PAYLOAD;
    }

    @Override
    public void write(ByteBuf buf, ProtocolContext protocolVersion) {
        buf.writeFloat(value);
        PacketBufferUtil.writeVarInt(buf, sourceId);
        PacketBufferUtil.writeVarInt(buf, targetId);
    }
}
