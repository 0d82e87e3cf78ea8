/*
 * Netty outbound stage that runs each outgoing ByteBuf through a cipher transform as it is
 * written. The two factories build the transform, one from a key, a mode and a secure random
 * source, the other from a key and an IV. The private constructor wraps that transform in a
 * ByteBufWrapper, and encode hands it every message and output buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class EncryptingEncoder
        extends MessageToByteEncoder<ByteBuf> {
    private final ByteBufWrapper cipher;
    private static int useIv = 4096 >>> 44 | 4096 << -44 & ~0;

    public static EncryptingEncoder create(byte[] key, int mode) {
        try {
            return new EncryptingEncoder(new CipherCodec(SecureUtils.getRandom(), key, mode));
        } catch (GeneralSecurityException generalSecurityException) {
            // A GeneralSecurityException from building the cipher is rethrown unchecked, so a bad
            // key fails here, before the encoder joins a pipeline.
            throw new RuntimeException(generalSecurityException);
        }
    }

    @Override
    protected void encode(ChannelHandlerContext context, ByteBuf message, ByteBuf out) {
        this.cipher.encode(message, out);
    }

    private EncryptingEncoder(BufferTransform bufferTransform) {
        this.cipher = new ByteBufWrapper(bufferTransform);
    }

    public static EncryptingEncoder createWithIv(byte[] key, byte[] iv) {
        try {
            // The static useIv field becomes the boolean first argument of BufferCipherCodec.
            return new EncryptingEncoder(new BufferCipherCodec(useIv != 0, key, iv));
        } catch (GeneralSecurityException generalSecurityException) {
            throw new RuntimeException(generalSecurityException);
        }
    }
}
