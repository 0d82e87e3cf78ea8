/*
 * Exposes a StringPayload as a Packet in the PAYLOAD phase, passing each write, with its buffer
 * and context, straight to the payload's own write.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketEncoderAdapter implements Packet {

    private final StringPayload codec;

    public PacketEncoderAdapter(StringPayload codec) {
        this.codec = codec;
    }

    @Override
    public void write(ByteBuf out, EncodeContext context) {
        codec.write(out, context);
    }

    @Override
    public PacketType getPhase() {
        return PacketType.PAYLOAD;
    }
}
