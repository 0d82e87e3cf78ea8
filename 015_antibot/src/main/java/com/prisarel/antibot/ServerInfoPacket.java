/*
 * Reads and writes a packet made of a host string, a port and two further strings, in that order;
 * both directions ignore the protocol number.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class ServerInfoPacket implements PacketCodec3 {

    private String host;
    private int port;
    private StringPair payload;

    @Override
    public void read(ByteBuf buf, int protocol) {
        host = PacketIO.readString(buf);
        port = buf.readUnsignedShort();
        payload = new StringPair(PacketIO.readString(buf), PacketIO.readString(buf));
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        PacketIO.writeString(buf, host);
        // writeShort keeps the low 16 bits, so any port from 0 to 65535 round-trips through
        // readUnsignedShort.
        buf.writeShort(port);
        PacketIO.writeString(buf, payload.getFirst());
        PacketIO.writeString(buf, payload.getSecond());
    }
}
