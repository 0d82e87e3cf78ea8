/*
 * Carries a host name and port that encode writes and decode reads, in that order, on a Netty
 * buffer, ignoring version; the port goes out as two bytes and comes back unsigned, from 0 to
 * 65535.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class HostPort implements ByteBufCodec {

    private String host;
    private int port;

    @Override
    public void encode(ByteBuf buf, int version) {
        BufferIo.writeString(buf, host);
        buf.writeShort(port);
    }

    @Override
    public void decode(ByteBuf buf, int version) {
        host = BufferIo.readString(buf);
        port = buf.readUnsignedShort();
    }

}
