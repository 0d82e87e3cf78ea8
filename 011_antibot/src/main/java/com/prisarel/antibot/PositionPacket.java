package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PositionPacket implements Packable {

    private final byte action;
    private final float posX;
    private final float posY;

    @Override
    public PacketState getType() {
        return PacketState.POSITION;
    }

    /**
     * The wire layout is 9 bytes: the action byte, then posX and posY as 4-byte big-endian floats.
     */
    @Override
    public void write(ByteBuf buf, FeatureSet kickRules) {
        buf.writeByte(action);
        buf.writeFloat(posX);
        buf.writeFloat(posY);
    }
}
