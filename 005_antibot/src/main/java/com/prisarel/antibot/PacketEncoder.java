/*
 * Netty outbound encoder that passes every outgoing buffer through a cipher-backed codec wrapper.
 * Its two factories choose between a cipher built from a random source, a secret and a number, or
 * one built from a secret and an explicit IV.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class PacketEncoder extends MessageToByteEncoder<ByteBuf> {

    private static final int useIv = 1;
    private final BufferCodecWrapper wrapper;

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        wrapper.decode(in, out);
    }

    public static PacketEncoder create(byte[] secet, int vn) {
        try {
            return new PacketEncoder(new CipherCodec2(StringDecoder3.getRandom(), secet, vn));
        } catch (GeneralSecurityException e) {
            // Checked cipher setup failures are rethrown unchecked, so callers of the factories
            // need no try block.
            throw new RuntimeException(e);
        }
    }

    public static PacketEncoder create(byte[] secret, byte[] iv) {
        try {
            return new PacketEncoder(new CipherCodec(useIv != 0, secret, iv));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private PacketEncoder(BufferCodec2 codec) {
        wrapper = new BufferCodecWrapper(codec);
    }
}
