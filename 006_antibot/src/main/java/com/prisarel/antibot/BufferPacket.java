/*
 * Packet holding an id, a flags value and a byte payload, carried through a Netty buffer the same
 * way for every protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Getter
@NoArgsConstructor(access = AccessLevel.PUBLIC
)
public class BufferPacket
        implements Packet2 {
    private int id;
    private int flags;
    private byte[] data;

    @Override
    public void read(ByteBuf in, int protocolVersion) {
        // Fields are read in the same order write emits them (id, then flags, then data), so a
        // packet written by write reads back unchanged.
        id = PacketCodec.readVarInt(in);
        flags = PacketCodec.readVarInt(in);
        data = PacketCodec.readByteArray(in);
    }

    @Override
    public void write(ByteBuf out, int protocolVersion) {
        PacketCodec.writeVarInt(out, id);
        PacketCodec.writeVarInt(out, flags);
        PacketCodec.writeByteArray(out, data);
    }
}
