package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PacketFrame implements PacketCodec {

    /**
     * All five rotate or reverse to fixed values. The three flags and fallbackCount are 0, so the
     * booleans are written false and the fallback count 0. headerSize is 4, one per header byte
     * written below.
     */
    private static int flagA = Integer.reverse(0), flagB = Integer.reverse(0), flagC = Integer.reverse(0), fallbackCount = (0 >>> 230 | 0 << ~230 + 1) & ~0, headerSize = Integer.reverse(536870912);

    private final int packetId;
    private final byte flags;
    private final Packet data;

    @Override
    public PacketType2 getType() {
        return PacketType2.FRAME;
    }

    public void encode(ByteBuf buf) {
        // Reserves space once for header, length prefix and payload. The prefix written below must
        // match data.payload.length.
        buf.ensureWritable(headerSize + VarIntPacket.varIntSize(this.data.payload.length) + this.data.payload.length);
        buf.writeByte(this.data.channel);
        buf.writeByte(this.data.flags);
        buf.writeByte(this.data.kind);
        buf.writeByte(this.data.length);

        ByteBufCodec.writeVarInt(buf, this.data.payload.length);
        buf.writeBytes(this.data.payload);
    }

    @Override
    public void decode3(ByteBuf buf, PacketType fields) {
        ByteBufCodec.writeVarInt(buf, this.packetId);
        buf.writeByte(this.flags);

        // flagA appears only in the range from FLAG_A_MIN up to, but excluding, FLAG_C_MIN.
        if (fields.isAtLeast(PacketType.FLAG_A_MIN) && fields.isBelow(PacketType.FLAG_C_MIN)) {
            buf.writeBoolean(flagA != 0);
        }

        if (fields.isAtLeast(PacketType.FLAG_B_MIN)) {
            buf.writeBoolean(flagB != 0);
        }

        if (fields.isAtLeast(PacketType.FLAG_C_MIN)) {
            buf.writeBoolean(flagC != 0);
        } else {
            ByteBufCodec.writeVarInt(buf, fallbackCount);
        }
    }

}
