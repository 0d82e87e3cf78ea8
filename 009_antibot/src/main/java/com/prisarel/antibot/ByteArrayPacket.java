package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class ByteArrayPacket implements Packet3 {
    private byte[] data;

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        this.data = PacketCodec.readByteArray(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        PacketCodec.writeByteArray(buf, this.data);
    }
}
