/*
 * A Netty inbound handler that passes each received buffer through a frame codec and emits the
 * result as one decoded message. Two factories choose the codec: fromCipherKey builds a
 * CipherCodec from a key, an option and a secure random source, and fromKeys builds a CipherCodec2
 * from two keys. Both wrap a GeneralSecurityException from setup in a RuntimeException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class PacketDecoder extends ByteToMessageDecoder {

    private final FrameCodecDelegate codec;
    /**
     * Supplies CipherCodec2's boolean argument, where any nonzero value means true.
     */
    private static int modeFlag = (0 >>> 121 | 0 << -121) & ~(0);

    public static PacketDecoder fromCipherKey(byte[] key, int option) {
        try {
            return new PacketDecoder(new CipherCodec(CryptoUtils.getSecureRandom(), key, option));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static PacketDecoder fromKeys(byte[] packetKey, byte[] tickKey) {
        try {
            return new PacketDecoder(new CipherCodec2(modeFlag != 0, packetKey, tickKey));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private PacketDecoder(FrameCodec codec) {
        // The codec is wrapped in FrameCodecDelegate, whose encode is what decode calls.
        this.codec = new FrameCodecDelegate(codec);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf oldBuf, List<Object> list) {
        // Each decode call adds exactly one output object for the buffer it receives.
        list.add(codec.encode(ctx.alloc(), oldBuf));
    }
}
