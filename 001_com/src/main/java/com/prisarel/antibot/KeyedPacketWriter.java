package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * Sends the same fixed key through the codec on every write.
 */
public class KeyedPacketWriter {

    protected final String key;
    private final BufferMessageCodec codec;

    public void write(ByteBuf network, EncodingContext ctx) {
        codec.encode(network, ctx, key);
    }

    public KeyedPacketWriter(String key, BufferMessageCodec codec) {
        this.key = key;
        this.codec = codec;
    }
}
