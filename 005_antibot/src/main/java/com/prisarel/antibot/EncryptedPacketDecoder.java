/*
 * Netty inbound handler that runs each received buffer through a codec and passes the result down
 * the pipeline. Each factory builds the codec from a key, and both wrap GeneralSecurityException
 * in RuntimeException so that pipeline setup code need not declare it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class EncryptedPacketDecoder extends ByteToMessageDecoder {

    private final BufferCodecWrapper codec;
    /**
     * Both shifts of 0 give 0, so flag is 0 and the key-and-IV factory passes false to
     * CipherCodec.
     */
    private static int flag = 0 >>> 239 | 0 << ~239+1;

    public static EncryptedPacketDecoder create(byte[] key, byte[] iv) {
        try {
            return new EncryptedPacketDecoder(new CipherCodec(flag != 0, key, iv));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static EncryptedPacketDecoder create(byte[] key, int sampleSize) {
        try {
            return new EncryptedPacketDecoder(new CipherCodec2(StringDecoder3.getRandom(), key, sampleSize));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private EncryptedPacketDecoder(BufferCodec2 codec) {
        this.codec = new BufferCodecWrapper(codec);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Hands the input and the channel's allocator to the wrapper, and emits one message for
        // each decode call.
        out.add(codec.encode(ctx.alloc(), in));
    }
}
