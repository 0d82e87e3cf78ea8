/*
 * Outgoing LOOK packet whose body is a mode byte followed by yaw and pitch floats, written the
 * same way for every protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LookPacket implements ProtocolEncoder {

    private final byte mode;
    private final float yaw;
    private final float pitch;

    @Override
    public OutgoingPacketType getCodec() {
        return OutgoingPacketType.LOOK;
    }

    @Override
    public void write(ByteBuf byteBuf, ProtocolVersion protocolVersion) {
        // The body is nine bytes: one mode byte and two four-byte floats, in Netty's big-endian
        // order.
        byteBuf.writeByte(this.mode);
        byteBuf.writeFloat(this.yaw);
        byteBuf.writeFloat(this.pitch);
    }
}
