/*
 * A Netty outbound encoder that passes each outgoing ByteBuf to an EncryptionEncoder's writer. Two
 * factories wrap a cipher codec in a new EncryptionEncoder: one is built from a key and a mode,
 * the other from a key and an IV.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class CipherEncoder2 extends MessageToByteEncoder<ByteBuf> {
    private static int $firstBit;

    static {
        // Rotating 2048 right by 11 (203 mod 32) gives 1, so fromKeyAndIv always passes true to
        // CipherCodec.
        $firstBit = 2048 >>> 203 | 2048 << ~203 + 1;
    }

    /**
     * Casts itself to EncryptionEncoder, so the instance must be one, or this call throws
     * ClassCastException.
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        ((EncryptionEncoder) (Object) this).encodeFrame(ctx, msg, out);
    }

    public static EncryptionEncoder fromKeyWithMode(byte[] key, int mode) {
        try {
            return new EncryptionEncoder(new IvCipherCodec(CryptoUtils.getRandom(), key, mode));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static EncryptionEncoder fromKeyAndIv(byte[] key, byte[] iv) {
        try {
            return new EncryptionEncoder(new CipherCodec($firstBit != 0, key, iv));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    protected void encodeFrame(ChannelHandlerContext ctx, ByteBuf input, ByteBuf output) {
        ((EncryptionEncoder) (Object) this).writer.transfer(input, output);
    }
}
