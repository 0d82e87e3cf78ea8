package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class ByteEncryptEncoder extends MessageToByteEncoder<ByteBuf> {
   private BufferCodecWrapper cipher;

    /**
     * The checked GeneralSecurityException is rethrown unchecked, so callers need no throws
     * clause.
     */
    public static EncryptionEncoder fromKeyAndOffset(byte[] key, int offset) {
        try {
            return new EncryptionEncoder(new IvCipherCodec(CryptoUtils.getRandom(), key, offset));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static EncryptionEncoder fromKeyPair(byte[] key, byte[] useless) {
        try {
            // The static block sets compressEnabled to 1 before either factory can run, so this
            // passes true.
            return new EncryptionEncoder(new CipherCodec(EncryptionEncoder.compressEnabled != 0, key, useless));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static int modeFlag;

    static {
        // 203 acts as 11, so 2^11 >>> 11 is 1 and the left shift overflows to 0.
        EncryptionEncoder.compressEnabled = 2048 >>> 203 | 2048 << -203;
    }

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, ByteBuf t, ByteBuf byteBuf) {
        // Delegates the actual encoding to EncryptionEncoder
        ((EncryptionEncoder) (Object) this).encode(channelHandlerContext, t, byteBuf);
    }
}
