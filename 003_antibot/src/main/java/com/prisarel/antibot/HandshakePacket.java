/*
 * Holds a handshake's host, port and forwarded string pair. write and read use the same field
 * order, so changing one means changing the other.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class HandshakePacket implements Packet {
    private String host;
    private int port;
    private StringPair forwardedData;

    @Override
    public void write(ByteBuf buffer, int ignored) {
        PacketCodec2.writeNullableString(buffer, host);
        // Only the low 16 bits are written, and read uses readUnsignedShort, so ports 0 to 65535
        // round-trip unchanged.
        buffer.writeShort(port);
        // forwardedData must be set before write, because its getters are called without a null
        // check.
        PacketCodec2.writeNullableString(buffer, forwardedData.getFirst());
        PacketCodec2.writeNullableString(buffer, forwardedData.getSecond());
    }

    @Override
    public void read(ByteBuf buffer, int ignored) {
        host = PacketCodec2.readString(buffer);
        port = buffer.readUnsignedShort();
        forwardedData = new StringPair(PacketCodec2.readString(buffer), PacketCodec2.readString(buffer));
    }
}
