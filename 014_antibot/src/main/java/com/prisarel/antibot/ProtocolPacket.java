package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ProtocolPacket implements Packet {

    private final int packetId;
    private final byte flags;
    private final PacketFrame payload;

    private static int option0= Integer.reverse(0);
    private static int option1 = Integer.reverse(0);
    private static int headerSize = Integer.reverse(536870912);
    private static int option2 = Integer.reverse(0);
    private static int fallbackValue = Integer.reverse(0);

    public ProtocolPacket(int packetId, byte flags,
                          PacketFrame payload) {
        this.packetId = packetId;
        this.flags = flags;
        this.payload = payload;
    }

    @Override
    public PacketType getType() {
        return PacketType.DATA;
    }

    @Override
    public void writeOptions(ByteBuf buf, EncodeContext context) {
        BufferHelper.writeVarInt(buf, packetId);
        buf.writeByte(flags);
        if (context.has(EncodeContext.OPTION_A) && context.lacks(EncodeContext.OPTION_C)) {
            buf.writeBoolean(option1 != 0);
        }
        if (context.has(EncodeContext.OPTION_B)) {
            buf.writeBoolean(option0 != 0);
        }
        if (context.has(EncodeContext.OPTION_C)) {
            buf.writeBoolean(option2 != 0);
        } else {
            BufferHelper.writeVarInt(buf, fallbackValue);
        }
    }

    public void writePayload(ByteBuf buf) {
        buf.ensureWritable(headerSize + VarIntUtil.varIntSize(this.payload.payload.length) + this.payload.payload.length);
        buf.writeByte(payload.id);
        buf.writeByte(payload.offset);
        buf.writeByte(payload.length);
        buf.writeByte(payload.flags);
        BufferHelper.writeVarInt(buf, this.payload.payload.length);
        buf.writeBytes(this.payload.payload);
    }
}
