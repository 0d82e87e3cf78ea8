package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class AntiBotDecoder extends ByteToMessageDecoder {

    private final CompressionWrapper wrapper;
    private static int cipherMode = 0 >>> 216 | 0 << -216;

    private AntiBotDecoder(PacketCodec2 wrapper) {
        this.wrapper = new CompressionWrapper(wrapper);
    }

    public static AntiBotDecoder create(byte[] key, byte[] iv) {
        try {
            return new AntiBotDecoder(new DesCipherCodec(cipherMode != 0, key, iv));
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static AntiBotDecoder create(byte[] secretKey, int compressionThreshold) {
        try {
            return new AntiBotDecoder(new AesStreamCipher(EncryptedStrings.getRandom(), secretKey, compressionThreshold));
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        out.add(wrapper.compress(ctx.alloc(), in));
    }
}
