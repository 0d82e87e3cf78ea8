/*
 * Packet listener that reports the ENCODING state and passes each encode call's buffer and
 * direction unchanged to the wrapped handler's writeTo.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketEncoder implements PacketListener {

    private final NettyPacket handler;

    public PacketEncoder(NettyPacket handler) {
        this.handler = handler;
    }

    @Override
    public PacketState getCounter() {
        return PacketState.ENCODING;
    }

    @Override
    public void encode(ByteBuf buf, ProtocolDirection direction) {
        handler.writeTo(buf, direction);
    }

}
