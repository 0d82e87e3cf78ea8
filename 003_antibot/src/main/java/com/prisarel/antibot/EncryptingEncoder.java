/*
 * Netty outbound handler that passes each outgoing buffer through a wrapped cipher codec and
 * writes the result into the output buffer. The two factories build different codecs: ofCipher
 * uses a key, a mode and a random source, while ofKeys uses a key and an initial IV, with
 * modernCipherFlag picking the codec variant. Both factories rethrow GeneralSecurityException as
 * an unchecked RuntimeException, so a setup failure reaches the caller when the encoder is
 * created.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class EncryptingEncoder extends MessageToByteEncoder<ByteBuf> {

    // Non-zero selects the modern cipher codec
    private static int modernCipherFlag = 1;

    private final BufferCodecWrapper cipher;

    public static EncryptingEncoder ofCipher(byte[] key, int mode) {
        try {
            return new EncryptingEncoder(new CipherCodec(SecurityUtils.getRandom(), key, mode));
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static EncryptingEncoder ofKeys(byte[] key, byte[] initialIv) {
        try {
            boolean modern = modernCipherFlag != 0;
            return new EncryptingEncoder(new ByteBufCipherCodec(modern, key, initialIv));
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    private EncryptingEncoder(PacketCodec codec) {
        cipher = new BufferCodecWrapper(codec);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        cipher.decode(in, out);
    }
}
