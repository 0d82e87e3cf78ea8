/*
 * Netty inbound decoder that passes each received buffer, with the channel's allocator, to a
 * CodecWrapper and emits the result as one message. The constructor is private, so instances come
 * only from the two factories: createFromKeys builds a DesCipherCodec from two keys, and
 * createFromSeed builds a CipherCodec from StringCrypto2's random source, a seed and a mode. Both
 * factories rethrow a GeneralSecurityException unchecked.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class EncryptedPacketDecoder extends ByteToMessageDecoder {
    /**
     * Integer.reverse(0) is 0 and nothing in this class assigns it, so createFromKeys passes false
     * as the codec's first argument.
     */
    private static int mode = Integer.reverse(0);
    private final CodecWrapper codec;

    private EncryptedPacketDecoder(CodecDelegate codecDelegate) {
        this.codec = new CodecWrapper(codecDelegate);
    }

    public static EncryptedPacketDecoder createFromKeys(byte[] key1, byte[] key2) {
        try {
            return new EncryptedPacketDecoder(
                    new DesCipherCodec(mode != 0, key1, key2));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        out.add(this.codec.decode(ctx.alloc(), in));
    }

    public static EncryptedPacketDecoder createFromSeed(byte[] seed, int mode) {
        try {
            return new EncryptedPacketDecoder(
                    new CipherCodec(StringCrypto2.getRandom(), seed, mode));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
