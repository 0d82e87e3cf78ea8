/*
 * Adapts a PacketSerializer to TrafficTracker: it always reports the CAPTCHA packet type and
 * passes each buffer and captcha part to the serializer's encode.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ByteBufPacketCodec implements TrafficTracker {

    private final PacketSerializer delegate;

    @Override
    public PacketType snapshot() {
        return PacketType.CAPTCHA;
    }

    @Override
    public void process(ByteBuf buffer, CaptchaPart part) {
        // Writes into the caller's buffer unchanged; any exception from encode propagates to the
        // caller.
        delegate.encode(buffer, part);
    }
}
