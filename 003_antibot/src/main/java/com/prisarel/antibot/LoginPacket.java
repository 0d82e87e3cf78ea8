package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class LoginPacket implements Packet {

    private String label;
    private int code;

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        PacketCodec2.writeNullableString(buf, label);
        buf.writeShort(code);
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        label = PacketCodec2.readString(buf);
        code = buf.readUnsignedShort();
    }
}
