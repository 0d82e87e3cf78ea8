/*
 * A Netty encoder that passes each outgoing ByteBuf to EncryptionEncoder.encodeData, plus two
 * static factories that build an EncryptionEncoder around a cipher codec. One codec is an
 * IvCipherCodec seeded from CryptoUtils.getRandom(). The other is a CipherCodec given an explicit
 * IV. In both factories, any GeneralSecurityException raised while setting up the cipher is
 * rethrown as an unchecked RuntimeException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class EncryptionEncoder2 extends MessageToByteEncoder<ByteBuf> {

    private static int sequence;

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, Object o, ByteBuf byteBuf) {
        ((EncryptionEncoder) (Object) this).encodeData(channelHandlerContext, (ByteBuf) o, byteBuf);
    }

    public static EncryptionEncoder newEncryptor(byte[] key, int offset) {
        try {
            // The key and offset go to IvCipherCodec together with the random source, so no IV is
            // supplied by the caller.
            return new EncryptionEncoder(new IvCipherCodec(CryptoUtils.getRandom(), key, offset));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static EncryptionEncoder newEncryptorWithIv(byte[] key, byte[] iv) {
        try {
            // A nonzero EncryptionEncoder.compressEnabled becomes true for the codec's first
            // argument, and zero becomes false.
            return new EncryptionEncoder(new CipherCodec(EncryptionEncoder.compressEnabled != 0, key, iv));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The bytes are moved from source to target by the writer's transfer.
     */
    protected void encryptInto(ChannelHandlerContext ctx, ByteBuf source, ByteBuf target) {
        ((EncryptionEncoder) (Object) this).writer.transfer(source, target);
    }
}
