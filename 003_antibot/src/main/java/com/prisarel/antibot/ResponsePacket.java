package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ResponsePacket implements ProtocolEncoder {

    private final int packetId;
    private final byte type;
    private final ByteFrame payload;

    // Bytes taken by the four single-byte frame fields.
    private static int headerSize = 4;
    private static int fallbackValue = 0;
    private static int enabled = 0;
    private static int hidden = 0;
    private static int strict = 0;

    public void writeTo(ByteBuf buf) {
        buf.ensureWritable(headerSize + Frame.varIntSize(payload.payload.length) + payload.payload.length);
        buf.writeByte(payload.id);
        buf.writeByte(payload.offset);
        buf.writeByte(payload.type);
        buf.writeByte(payload.length);
        ByteBufCodec.writeVarInt(buf, payload.payload.length);
        buf.writeBytes(payload.payload);
    }

    @Override
    public PacketType2 getCodec() {
        return PacketType2.RESPONSE;
    }

    @Override
    public void encodeWith(ByteBuf buf, ProtocolVersion version) {
        ByteBufCodec.writeVarInt(buf, packetId);
        buf.writeByte(type);
        if (version.isAtLeast(ProtocolVersion.ENABLED_SINCE)
            && version.isBefore(ProtocolVersion.STRICT_SINCE)) {
            buf.writeBoolean(enabled != 0);
        }
        if (version.isAtLeast(ProtocolVersion.HIDDEN_SINCE)) {
            buf.writeBoolean(hidden != 0);
        }
        if (version.isAtLeast(ProtocolVersion.STRICT_SINCE)) {
            buf.writeBoolean(strict != 0);
        } else {
            ByteBufCodec.writeVarInt(buf, fallbackValue);
        }
    }

}
