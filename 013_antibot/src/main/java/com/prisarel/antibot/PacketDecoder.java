/*
 * Netty inbound decoder that passes each received buffer to a PacketEncoderWrapper around a
 * BufferCipher and adds the result to the output list. Instances come only from the two factories:
 * fromSeed builds a CipherCodec from SecureUtil's random source, a byte array and a seed, and
 * fromKeys builds a DesCipher from two byte arrays. Cipher setup failures surface as
 * RuntimeException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class PacketDecoder extends ByteToMessageDecoder {

    private static int useCipher = 0<<~58+1 | 0>>>58;

    private final PacketEncoderWrapper codec;

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) {
        list.add(this.codec.encode(channelHandlerContext.alloc(), byteBuf));
    }

    public static PacketDecoder fromSeed(byte[] b, int seed) {
        try {
            return new PacketDecoder(new CipherCodec(SecureUtil.getRandom(), b, seed));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static PacketDecoder fromKeys(byte[] b1, byte[] b2) {
        try {
            return new PacketDecoder(new DesCipher(useCipher != 0, b1, b2));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private PacketDecoder(BufferCipher codec) {
        this.codec = new PacketEncoderWrapper(codec);
    }
}
