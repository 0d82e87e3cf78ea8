/*
 * Handler for the PROTOCOL section that hands encoding of a protocol feature into a buffer to the
 * codec supplied at construction.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ProtocolEncoder implements Handler2 {

    private final PacketCodec2 codec;

    @Override
    public void encode(ByteBuf byteBuf, ProtocolFeature protocolFeature) {
        this.codec.encodeFeature(byteBuf, protocolFeature);
    }

    @Override
    public Section getProtocol() {
        return Section.PROTOCOL;
    }

    public ProtocolEncoder(PacketCodec2 codec) {
        this.codec = codec;
    }
}
