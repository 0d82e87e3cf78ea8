/*
 * Decodes inbound Netty bytes by running each buffer through a BufferCodecWrapper built around a
 * cipher-based ByteBufTransformer. fromSeed builds an IvCipherCodec fed by CryptoUtils' random
 * source and a seed key. fromKeys builds a CipherCodec from an explicit key and the static
 * useCipher flag. Both factories rethrow setup failures as an unchecked RuntimeException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class EncryptedPacketDecoder2 extends ByteToMessageDecoder {

    static int useCipher = Integer.reverse(0);
    final BufferCodecWrapper codec;

    public static EncryptedPacketDecoder2 fromSeed(byte[] input, int seedKey) {
        try {
            return new EncryptedPacketDecoder2(new IvCipherCodec(CryptoUtils.getRandom(), input, seedKey));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Each decode call adds exactly one transformed result to out, and passes the channel's
        // allocator into the transform.
        out.add(codec.transform(ctx.alloc(), in));
    }

    public static EncryptedPacketDecoder2 fromKeys(byte[] input, byte[] key) {
        try {
            // The int flag is turned into a boolean here, so any non-zero value of the mutable
            // static useCipher selects the other CipherCodec mode for every decoder created
            // afterwards.
            return new EncryptedPacketDecoder2(new CipherCodec(EncryptedPacketDecoder2.useCipher != 0, input, key));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    EncryptedPacketDecoder2(ByteBufTransformer transformer) {
        this.codec = new BufferCodecWrapper(transformer);
    }
}
