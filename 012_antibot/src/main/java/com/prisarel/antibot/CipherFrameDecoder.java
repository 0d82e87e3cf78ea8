/*
 * Netty inbound decoder that passes every received buffer through a cipher codec and emits the
 * result down the pipeline. The two factories pick the underlying codec, either seeded or
 * IV-based, and turn checked crypto failures into unchecked exceptions.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class CipherFrameDecoder extends ByteToMessageDecoder {

    private static int useFlag;

    private final BufferCodec cipher;

    public static CipherFrameDecoder createWithSeed(byte[] key, int seed) {
        try {
            return new CipherFrameDecoder(new PacketCipher(SecureStrings.getSecureRandom(), key, seed));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static CipherFrameDecoder createWithIv(byte[] key, byte[] iv) {
        try {
            // useFlag is Integer.reverse(0), which is 0, so this always passes false.
            return new CipherFrameDecoder(new DesCipher(useFlag != 0, key, iv));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private CipherFrameDecoder(BufferCodec2 codec) {
        // Either codec is wrapped in a BufferCodec, which does the per-buffer work in decode.
        this.cipher = new BufferCodec(codec);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> list) {
        list.add(this.cipher.encode(ctx.alloc(), buffer));
    }

    static {
        useFlag = Integer.reverse(0);
    }
}
