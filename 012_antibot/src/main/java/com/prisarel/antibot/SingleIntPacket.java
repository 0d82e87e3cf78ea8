/*
 * Packet holding one fixed int, written as a VarInt through PacketBufWriter, with getCounter
 * always reporting PacketState.COUNTER.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SingleIntPacket implements PacketListener {

    private final int value;

    @Override
    public PacketState getCounter() {
        return PacketState.COUNTER;
    }

    @Override
    public void write(ByteBuf buf, ProtocolDirection direction) {
        // The direction argument does not change the encoding.
        PacketBufWriter.writeVarInt(buf, this.value);
    }
}
