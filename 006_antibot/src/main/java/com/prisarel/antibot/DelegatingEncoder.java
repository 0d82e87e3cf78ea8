/*
 * Handler2 that reports the ENCODING section and forwards each encode call, with buffer and part
 * unchanged, to the PacketCodec2 given at construction.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DelegatingEncoder implements Handler2 {

    private final PacketCodec2 encoder;

    public DelegatingEncoder(PacketCodec2 encoder) {
        this.encoder = encoder;
    }

    @Override
    public Section getSection() {
        return Section.ENCODING;
    }

    @Override
    public void encode(ByteBuf byteBuf, CaptchaPart captchaPart) {
        this.encoder.encode(byteBuf, captchaPart);
    }
}
