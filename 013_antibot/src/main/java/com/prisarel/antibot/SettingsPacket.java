package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SettingsPacket implements Packet {

    @Override
    public void write(ByteBuf buffer, PacketType option) {
        PacketBuffers.writeVarInt(buffer, this.packetId);
        buffer.writeByte(this.subtype);

        boolean withFlagA = option.isAtLeast(PacketType.FLAG_A_FROM) && option.isBefore(PacketType.FLAG_C_FROM);
        if (withFlagA) {
            buffer.writeBoolean(this.flagA != 0);
        }

        if (option.isAtLeast(PacketType.FLAG_B_FROM)) {
            buffer.writeBoolean(this.flagB != 0);
        }

        if (option.isAtLeast(PacketType.FLAG_C_FROM)) {
            buffer.writeBoolean(this.flagC != 0);
        } else {
            PacketBuffers.writeVarInt(buffer, this.defaultFlag);
        }
    }

    public void writeHeader(ByteBuf buffer) {
        buffer.ensureWritable(this.headerSize + WrappedPacket.varIntSize(this.payload.data.length) + this.payload.data.length);
        buffer.writeByte(this.payload.originX);
        buffer.writeByte(this.payload.originY);
        buffer.writeByte(this.payload.length);
        buffer.writeByte(this.payload.stride);
        PacketBuffers.writeVarInt(buffer, this.payload.data.length);
        buffer.writeBytes(this.payload.data);
    }

    @Override
    public ProtocolState getType() {
        return ProtocolState.PLAY;
    }

    public SettingsPacket(int packetId, byte subtype, DataBlock payload) {
        this.packetId = packetId;
        this.subtype = subtype;
        this.payload = payload;
    }

    private static int flagA = 0 >>> 115 | 0 << ~115 + 1;
    private static int flagB = 0 >>> 88 | 0 << ~88 + 1;
    private static int flagC = Integer.reverse(0);
    private static int defaultFlag = Integer.reverse(0);
    private static int headerSize = (128 >>> 37 | 128 << -37) & ~0;

    private final int packetId;
    private final byte subtype;
    private final DataBlock payload;
}
