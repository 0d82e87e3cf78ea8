/*
 * Writes a play-phase record of a float scale followed by width and height as VarInts, with the
 * same layout for every protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SizedPositionPacket implements SessionHandler {

    private final float scale;
    private final int width;
    private final int height;

    public SizedPositionPacket(float scale, int width, int height) {
        this.scale = scale;
        this.width = width;
        this.height = height;
    }

    @Override
    public PacketType2 openSession() {
        return PacketType2.PLAY;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion context) {
        // Write order is wire order: the float comes first, then the two VarInts.
        buf.writeFloat(scale);
        PacketWriter.writeVarInt(buf, width);
        PacketWriter.writeVarInt(buf, height);
    }
}
