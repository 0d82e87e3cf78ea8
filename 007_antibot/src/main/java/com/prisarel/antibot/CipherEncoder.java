/*
 * Encrypts outbound Netty byte buffers: each encode call hands the source buffer to a ByteBufCodec
 * wrapping a BufferCipher, which writes the result into the destination. The two factories pick
 * the cipher, a DesCipherCodec from key and salt or a CipherCodec from a random source, key and
 * key length, and turn any GeneralSecurityException into a RuntimeException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class CipherEncoder extends MessageToByteEncoder<ByteBuf> {
    private final ByteBufCodec cipher;
    /**
     * Integer.reverse moves the sign bit to bit 0, so this is 1 and the DES factory passes true.
     */
    private static int useFlag = Integer.reverse(Integer.MIN_VALUE);

    public static CipherEncoder create(byte[] key, byte[] salt) {
        try {
            return new CipherEncoder(new DesCipherCodec(useFlag != 0, key, salt));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static CipherEncoder create(byte[] key, int keyLength) {
        try {
            return new CipherEncoder(new CipherCodec(RandomTokens.getRandom(), key, keyLength));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private CipherEncoder(BufferCipher cipher) {
        this.cipher = new ByteBufCodec(cipher);
    }

    protected void encode(ChannelHandlerContext context, ByteBuf source, ByteBuf destination) {
        this.encodeBuffer(context, source, destination);
    }

    protected void encodeBuffer(ChannelHandlerContext context, ByteBuf source, ByteBuf destination) {
        this.cipher.encode(source, destination);
    }
}
