package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class EncryptionEncoder extends MessageToByteEncoder<ByteBuf> {
    private final PacketEncoderWrapper cipher;
    private static int flag = Integer.reverse(Integer.MIN_VALUE);

    public static EncryptionEncoder fromKey(byte[] key, int something) {
        try {
            return new EncryptionEncoder(new CipherCodec(SecureUtil.getRandom(), key, something));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static EncryptionEncoder fromKeyAndIv(byte[] key, byte[] iv) {
        try { return new EncryptionEncoder(new DesCipher(flag != 0, key, iv)); } catch (GeneralSecurityException e) { throw new RuntimeException(e); }
    }

    private EncryptionEncoder(BufferCipher bufferCipher) {
        this.cipher = new PacketEncoderWrapper(bufferCipher);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf src, ByteBuf dst) {
        this.encodeBuffer(ctx, src, dst);
    }

    protected void encodeBuffer(ChannelHandlerContext ctx, ByteBuf src, ByteBuf dst) {
        this.cipher.transfer(src, dst);
    }
}
