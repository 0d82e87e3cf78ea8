/*
 * Writes a packet in one of two forms. writeTo emits the id, a type byte and flag fields that
 * depend on the protocol version, while encode writes a PackedBlock as four single bytes, a VarInt
 * length and the raw payload. The static values both read are set when the class loads.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class EncodedPacket2 implements PacketInterceptor {
    private final PackedBlock payload;
    private final byte packetType;
    private final int packetId;
    private static int flagA = Integer.reverse(0);
    private static int defaultValue;
    private static int flagB = Integer.reverse(0);
    private static int headerLength;

    public void encode(ByteBuf buf) {
        // Reserves the whole output before writing. headerLength covers the four single-byte
        // fields, so a 300-byte payload needs 4, plus the VarInt prefix size, plus 300.
        buf.ensureWritable(headerLength + Packet.varIntSize(payload.payload.length) + payload.payload.length);
        buf.writeByte(payload.firstValue);
        buf.writeByte(payload.secondValue);
        buf.writeByte(payload.thirdValue);
        buf.writeByte(payload.fourthValue);
        PacketBufferCodec.writeVarInt(buf, payload.payload.length);
        buf.writeBytes(payload.payload);
    }

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }

    @Override
    public void writeTo(ByteBuf buf, ProtocolVersion version) {
        PacketBufferCodec.writeVarInt(buf, this.packetId);
        buf.writeByte(this.packetType);
        // The first flag is written only for versions from HAS_TITLE up to, but not including,
        // HAS_EXTRA. From HAS_EXTRA on, a boolean replaces the trailing VarInt.
        if (version.isAtLeast(ProtocolVersion.HAS_TITLE) && version.isBefore(ProtocolVersion.HAS_EXTRA)) {
            buf.writeBoolean(flagA != 0);
        }
        if (version.isAtLeast(ProtocolVersion.HAS_BODY)) {
            buf.writeBoolean(flagB != 0);
        }
        if (version.isAtLeast(ProtocolVersion.HAS_EXTRA)) {
            buf.writeBoolean(flagC != 0);
        } else {
            PacketBufferCodec.writeVarInt(buf, defaultValue);
        }
    }

    public EncodedPacket2(int packetId, byte packetType, PackedBlock payload) {
        this.packetId = packetId;
        this.packetType = packetType;
        this.payload = payload;
    }

    private static int flagC = (0 >>> 65 | 0 << -65) & ~0;
    static {
        defaultValue = 0 >>> 25 | 0 << -25;
        // Java masks int shift distances to five bits, so this rotates 2 and yields 4, one byte
        // for each single-byte field that encode writes.
        headerLength = (2 >>> 95 | 2 << -95) & ~0;
    }
}
