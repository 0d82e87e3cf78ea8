/*
 * Netty outbound encoder that passes each outgoing ByteBuf through a cipher transform and writes
 * the result into the output buffer Netty supplies. Instances come only from the two static
 * factories, which wrap a codec in a ByteBufHandler. Checked GeneralSecurityExceptions from codec
 * setup are rethrown as unchecked RuntimeExceptions.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class CipherEncoder extends MessageToByteEncoder<ByteBuf> {

    private final ByteBufHandler cipher;
    /**
     * Integer.reverse moves the single top bit of Integer.MIN_VALUE to bit 0, giving 1, so withIv
     * passes true to the codec.
     */
    private static int ivEnabled = Integer.reverse(Integer.MIN_VALUE);

    public static CipherEncoder fromBytes(byte[] settings, int iterationCount) {
        try {
            return new CipherEncoder(new DesByteBufCodec(
                    CipherProvider.getSecureRandom(),
                    settings,
                    iterationCount
            ));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    protected void encodeBuf(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        this.cipher.transform(in, out);
    }

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, ByteBuf o, ByteBuf byteBuf) {
        this.encodeBuf(channelHandlerContext, o, byteBuf);
    }

    private CipherEncoder(ByteBufCodec settings) {
        this.cipher = new ByteBufHandler(settings);
    }

    public static CipherEncoder withIv(byte[] key, byte[] iv) {
        try {
            return new CipherEncoder(new DesCipherCodec(ivEnabled != 0, key, iv));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
