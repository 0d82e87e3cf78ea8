/*
 * A packet whose whole payload is a single byte array, read and written through ByteBufCodec; both
 * directions ignore the protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class ByteArrayPacket implements Packet {

    private byte[] data;

    @Override
    public void readFrom(ByteBuf buf, int protocolVersion) {
        data = ByteBufCodec.readByteArray(buf);
    }

    @Override
    public void writeTo(ByteBuf buf, int protocolVersion) {
        ByteBufCodec.writeByteArray(buf, data);
    }
}
