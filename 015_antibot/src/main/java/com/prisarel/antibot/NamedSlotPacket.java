package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class NamedSlotPacket implements PacketCodec3 {

    private String name;
    private int slot;

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        PacketIO.writeString(buf, this.name);
        // Only the low 16 bits are written, and read() takes them back unsigned, so a slot of -1
        // returns as 65535.
        buf.writeShort(this.slot);
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        this.name = PacketIO.readString(buf);
        this.slot = buf.readUnsignedShort();
    }
}
