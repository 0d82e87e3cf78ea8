package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SlotPacket implements PacketListener {

    private final short slot;
    private final float power;

    @Override
    public void write(ByteBuf byteBuf, ProtocolDirection direction) {
        byteBuf.writeByte(slot);
        byteBuf.writeFloat(power);
    }

    @Override
    public PacketState getCounter() {
        return PacketState.PLAY;
    }
}
