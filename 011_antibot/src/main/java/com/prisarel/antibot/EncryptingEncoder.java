/*
 * Netty outbound handler that encrypts each outgoing ByteBuf by passing it to a PacketCodecWrapper
 * built around a BufferCipher. The static factories choose that cipher: ofKey uses a CipherCodec
 * from a key and limit, and ofKeyAndIv uses a DesCipherHandler from a key and IV.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class EncryptingEncoder extends MessageToByteEncoder<ByteBuf> {

    private static int defaultThreshold = Integer.reverse(Integer.MIN_VALUE);

    private final PacketCodecWrapper delegate;

    public static EncryptingEncoder ofKey(byte[] key, int limit) {
        CipherCodec codec;
        try {
            // Checked crypto setup errors are rethrown unchecked, so a bad key fails when the
            // handler is built rather than while encoding.
            codec = new CipherCodec(CryptoStrings.getRandom(), key, limit);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        return new EncryptingEncoder(codec);
    }

    public static EncryptingEncoder ofKeyAndIv(byte[] key, byte[] iv) {
        DesCipherHandler codec;
        try {
            // The boolean passed first is true exactly when defaultThreshold is nonzero.
            codec = new DesCipherHandler(defaultThreshold != 0, key, iv);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        return new EncryptingEncoder(codec);
    }

    private EncryptingEncoder(BufferCipher codec) {
        delegate = new PacketCodecWrapper(codec);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        encrypt(ctx, in, out);
    }

    protected void encrypt(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        delegate.encode(in, out);
    }
}
