/*
 * Serializes a map-data packet: write emits the id, flags and version-dependent placeholder
 * fields, while writeBody separately emits the body's four header bytes, a VarInt length and the
 * raw data.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PlayerPacket implements Packet {

    private final int id;
    private final byte flags;
    private final PacketData body;

    @Override
    public PacketType getType() {
        return PacketType.MAP_DATA;
    }

    @Override
    public void write(ByteBuf byteBuf, ProtocolVersion2 version) {
        PacketBufferUtil.writeVarInt(byteBuf, id);
        byteBuf.writeByte(flags);
        // Only versions from 1.9 up to, but not including, 1.17 get this extra false flag.
        if (version.isAtLeast(ProtocolVersion2.V1_9) && version.isBefore(ProtocolVersion2.V1_17)) {
            byteBuf.writeBoolean(false);
        }
        if (version.isAtLeast(ProtocolVersion2.V1_14)) {
            byteBuf.writeBoolean(false);
        }
        // From 1.17 a false boolean is written here; older versions write a VarInt zero instead.
        if (version.isAtLeast(ProtocolVersion2.V1_17)) {
            byteBuf.writeBoolean(false);
        } else {
            PacketBufferUtil.writeVarInt(byteBuf, 0);
        }
    }

    public void writeBody(ByteBuf byteBuf) {
        // Reserves all space up front: four single-byte fields, the VarInt length prefix and the
        // data bytes.
        byteBuf.ensureWritable(4 + VarIntUtil.varIntLength(body.data.length) + body.data.length);

        byteBuf.writeByte(body.type);
        byteBuf.writeByte(body.width);
        byteBuf.writeByte(body.height);
        byteBuf.writeByte(body.offset);

        PacketBufferUtil.writeVarInt(byteBuf, body.data.length);
        byteBuf.writeBytes(body.data);
    }
}
