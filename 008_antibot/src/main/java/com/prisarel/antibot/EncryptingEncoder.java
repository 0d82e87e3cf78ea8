package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class EncryptingEncoder extends MessageToByteEncoder<ByteBuf> {
    
    private static int compressEnabled;
    private BufferCodecWrapper cipher;
    static {
        // Rotates 2048 right by 203 mod 32 = 11 bits, which gives 1.
        compressEnabled = 2048 >>> 203 | 2048 << ~203 + 1;
    }
    
    public EncryptingEncoder(BufferCodecWrapper cipher) {
        this.cipher = cipher;
    }
    
    /**
     * Netty's MessageToByteEncoder releases in after encode returns, so transfer must not keep it.
     */
    protected void encodeBuffer(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        this.cipher.transfer(in, out);
    }
    
    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, ByteBuf o, ByteBuf byteBuf) {
        encodeBuffer(channelHandlerContext, o, byteBuf);
    }

    /**
     * Wraps the checked GeneralSecurityException so callers need no throws clause.
     */
    public static EncryptingEncoder create(byte[] key, int level) {
        try {
            return new EncryptingEncoder(new IvCipherCodec(CryptoUtils.getRandom(), key, level));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
