package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * Wraps a PacketCodec2 as a Packet whose type is always CODEC; encoding is passed straight
 * through.
 */
public class PacketEncoderAdapter implements Packet {

    private final PacketCodec2 packet;

    @Override
    public void encode(ByteBuf byteBuf, ProtocolFeature protocolFeature) {
        packet.encode(byteBuf, protocolFeature);
    }

    @Override
    public PacketType getType() {
        return PacketType.CODEC;
    }

    public PacketEncoderAdapter(PacketCodec2 packet) {
        this.packet = packet;
    }
}
