package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class FloatIntPacket implements PacketInterceptor {

    private final float ratio;
    private final int height;
    private final int width;

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }

    public FloatIntPacket(float ratio, int height, int width) {
        this.ratio = ratio;
        this.height = height;
        this.width = width;
    }

    @Override
    public void encode(ByteBuf out, ProtocolVersion protocolVersion) {
        out.writeFloat(this.ratio);
        PacketBufferCodec.writeVarInt(out, this.height);
        PacketBufferCodec.writeVarInt(out, this.width);
    }
}
