/*
 * Netty decoder that hands each inbound buffer to an attached codec and emits the codec's result.
 * A static factory wraps a key and key id into an EncryptedPacketDecoder2.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class CipherDecoder extends ByteToMessageDecoder {

    private BufferCodecWrapper encoder;

    static {
        // Integer.reverse(0) is 0, so mode starts at zero.
        EncryptedPacketDecoder2.mode = Integer.reverse(0);
    }

    /**
     * A security setup failure surfaces as an unchecked RuntimeException wrapping the original
     * exception.
     */
    public static EncryptedPacketDecoder2 fromBytes(byte[] key, int keyId) {
        try {
            IvCipherCodec codec = new IvCipherCodec(CryptoUtils.getRandom(), key, keyId);
            return new EncryptedPacketDecoder2(codec);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf buf, List<Object> list) {
        // Casts this to EncryptedPacketDecoder2 to reach its codec, and adds exactly one output
        // object per call, whatever the buffer holds.
        list.add(((EncryptedPacketDecoder2) (Object) this).codec.encode(context.alloc(), buf));
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unscramble(String text, int key, int mode) {
        return text;
    }
}
