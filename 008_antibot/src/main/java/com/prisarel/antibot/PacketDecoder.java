/*
 * Builds Netty decoders around a cipher codec and, per inbound buffer, emits the codec's
 * transformed output. The two factories choose between an IV-based codec seeded from CryptoUtils'
 * random source and a codec with separate encryption and decryption keys.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class PacketDecoder extends ByteToMessageDecoder {

    private static int cipherFlag;
    private BufferCodecWrapper codec;

    static {
        // Integer.reverse(0) is 0, so while the field stays zero createWithKeys passes false to
        // CipherCodec.
        EncryptedPacketDecoder2.useCipher = Integer.reverse(0);
    }

    public static EncryptedPacketDecoder2 create(byte[] bytes, int length) {
        try {
            return new EncryptedPacketDecoder2(new IvCipherCodec(CryptoUtils.getRandom(), bytes, length));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    protected void decode(ChannelHandlerContext context, ByteBuf buf, List<Object> list) {
        // Adds one message per call, with the channel's allocator handed to the codec for its
        // output buffer.
        list.add(((EncryptedPacketDecoder2) (Object) this).codec.transform(context.alloc(), buf));
    }

    public static EncryptedPacketDecoder2 createWithKeys(byte[] encryptionKey, byte[] decryptionKey) {
        try {
            return new EncryptedPacketDecoder2(new CipherCodec(EncryptedPacketDecoder2.useCipher != 0, encryptionKey, decryptionKey));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
