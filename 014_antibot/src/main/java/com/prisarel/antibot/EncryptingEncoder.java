/*
 * A Netty outbound handler that passes each outgoing ByteBuf through a cipher codec wrapped in
 * BufferCodecWrapper and writes the processed bytes into the output buffer. Two factories build
 * it: one from a key and an IV, the other from a key, a count and a random source taken from
 * CryptoHelper.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class EncryptingEncoder extends MessageToByteEncoder<ByteBuf> {

    private final BufferCodecWrapper cipher;
    private static int useIv = (1048576 >>> 148 | 1048576 << -148) & ~0;

    protected void encodeBuffers(ChannelHandlerContext context, ByteBuf in, ByteBuf out) {
        this.cipher.process(in, out);
    }

    public static EncryptingEncoder withKeyAndIv(byte[] key, byte[] iv) {
        try {
            // The first CipherCodec argument is the boolean useIv != 0. Any
            // GeneralSecurityException from cipher setup is rethrown unchecked.
            return new EncryptingEncoder(new CipherCodec(useIv != 0, key, iv));
        } catch (GeneralSecurityException exc) {
            throw new RuntimeException(exc);
        }
    }

    public static EncryptingEncoder withKeyAndCount(byte[] key, int count) {
        try {
            return new EncryptingEncoder(new PacketCipher(CryptoHelper.getRandom(), key, count));
        } catch (GeneralSecurityException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Private, so instances come only from the two factories.
     */
    private EncryptingEncoder(ByteBufCodec codec) {
        this.cipher = new BufferCodecWrapper(codec);
    }

    /**
     * Casts msg to ByteBuf, so a message of any other type throws ClassCastException.
     */
    protected void encode(ChannelHandlerContext context, Object msg, ByteBuf buf) {
        this.encodeBuffers(context, (ByteBuf) msg, buf);
    }
}
