/*
 * Holds a packet id, a state and a message, written and read in the same order: VarInt id, one
 * state byte, then a string.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class PacketPayload implements PacketCodec2 {
    private int packetId;
    private PacketState state;
    private String message;

    @Override
    public void write(ByteBuf buf, int unused) {
        BufferCodec.writeVarInt(buf, packetId);
        // The wire value is the enum ordinal, so reordering PacketState constants changes what is
        // sent.
        buf.writeByte(state.ordinal());
        BufferCodec.writeString(buf, message);
    }

    @Override
    public void read(ByteBuf buf, int unused) {
        packetId = BufferCodec.readVarInt(buf);
        state = PacketState.fromId(buf.readByte());
        message = BufferCodec.readString(buf);
    }
}
