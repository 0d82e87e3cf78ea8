/*
 * Adapts a PayloadWriter to PacketCodec: decode3 passes the buffer and stage to the delegate's
 * writeTo, and getType always reports DELEGATED.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class WrappedPayload implements PacketCodec {
    private final PayloadWriter delegate;

    @Override
    public void decode3(ByteBuf buf, PacketType stage) {
        this.delegate.writeTo(buf, stage);
    }

    @Override
    public ProtectionMode getType() {
        return ProtectionMode.DELEGATED;
    }

}
