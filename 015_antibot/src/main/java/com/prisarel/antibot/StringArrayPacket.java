package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class StringArrayPacket
        implements PacketCodec3 {
    @Getter
    private PayloadType type;
    @Getter
    private String[] strings;

    @Override
    public void write(ByteBuf buf, int version) {
        buf.writeByte(this.type.ordinal());
        if (this.type != PayloadType.NONE) {
            PacketIO.writeStringArray(buf, this.strings);
        }
    }

    @Override
    public void read(ByteBuf buf, int version) {
        this.type = PayloadType.fromOrdinal(buf.readByte());
        if (this.type != PayloadType.NONE) {
            this.strings = PacketIO.readStringArray(buf);
        }
    }

    @Generated
    public StringArrayPacket(PayloadType type, String[] stringArray) {
        this.type = type;
        this.strings = stringArray;
    }
}
