/*
 * A Netty outbound encoder that passes every outgoing ByteBuf through a BufferEncoder wrapping a
 * cipher codec and writes the result into the output buffer. Instances come only from the two
 * factories. One builds a CipherHandler from a key and an IV, the other a CipherCodec from a key
 * and a transformation, and both turn GeneralSecurityException into a RuntimeException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class CipherEncoder extends MessageToByteEncoder<ByteBuf> {

    private final BufferEncoder bufferEncoder;
    /**
     * Reversing the bits of Integer.MIN_VALUE moves its single top bit to bit 0, giving 1, so
     * create() passes true to CipherHandler.
     */
    private static int useIv = Integer.reverse(Integer.MIN_VALUE);

    public static CipherEncoder create(byte[] key, byte[] iv) {
        try {
            return new CipherEncoder(new CipherHandler(useIv != 0, key, iv));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        this.encodeBuffer(ctx, in, out);
    }

    private CipherEncoder(CipherCodec2 decryptionCodec) {
        this.bufferEncoder = new BufferEncoder(decryptionCodec);
    }

    protected void encodeBuffer(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        this.bufferEncoder.transfer(in, out);
    }

    public static CipherEncoder createFromKey(byte[] key, int transformation) {
        try {
            return new CipherEncoder(new CipherCodec(StringCipher.getRandom(), key, transformation));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
