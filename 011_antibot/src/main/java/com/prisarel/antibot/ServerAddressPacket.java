/*
 * Carries a host, a port and a pair of strings, read and written in the same order; the port is
 * read as unsigned 16 bits and written with writeShort, which keeps only its low 16 bits.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ServerAddressPacket implements Packet {

    private String host;
    private int port;
    private StringPair info;

    @Override
    public void read(ByteBuf byteBuf, int protocol) {
        this.host = PacketIO.readString(byteBuf);
        this.port = byteBuf.readUnsignedShort();
        // Java evaluates constructor arguments left to right, so the first string read becomes the
        // first string of the pair.
        this.info = new StringPair(PacketIO.readString(byteBuf), PacketIO.readString(byteBuf));
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        PacketIO.writeString(buf, host);
        buf.writeShort(port);
        PacketIO.writeString(buf, info.getFirst());
        PacketIO.writeString(buf, info.getSecond());
    }
}
