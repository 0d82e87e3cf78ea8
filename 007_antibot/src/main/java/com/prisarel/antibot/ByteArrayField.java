package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;
import lombok.Getter;

public class ByteArrayField implements PacketField {

    @Getter private byte[] data;

    @Generated
    public ByteArrayField() {
    }

    @Generated
    public ByteArrayField(byte[] data) {
        this.data = data;
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        ByteBufStrings.writeByteArray(buf, data);
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        data = ByteBufStrings.readByteArray(buf);
    }
}
