/*
 * Adapts a NamedWriter to ProtocolEncoder: encode passes the buffer and version straight to the
 * delegate, and getCodec always reports PacketType2.FORWARDING.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ForwardingPacketWriter implements ProtocolEncoder {
    private final NamedWriter delegate;

    @Override
    public void encode(ByteBuf byteBuf, ProtocolVersion protocolVersion) {
        delegate.writeTo(byteBuf, protocolVersion);
    }

    @Override
    public PacketType2 getCodec() {
        return PacketType2.FORWARDING;
    }
}
