/*
 * Netty inbound decoder that runs each received buffer through a cipher held in a
 * PacketCodecWrapper and emits the output as one message. Only the two static factories build it,
 * and each turns key setup errors into an unchecked exception.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class CipherMessageDecoder extends ByteToMessageDecoder {

    private final PacketCodecWrapper legacyMode;
    private static int legacyFlag = Integer.reverse(0);

    public static CipherMessageDecoder fromKeys(byte[] encryptedSecret, byte[] verifyToken) {
        try {
            // The first argument is legacyFlag != 0, which is false while the private field keeps
            // its initial zero.
            return new CipherMessageDecoder(
                    new DesCipherHandler(legacyFlag != 0, encryptedSecret, verifyToken));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private CipherMessageDecoder(BufferCipher cipher) {
        this.legacyMode = new PacketCodecWrapper(cipher);
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf msgIn, List<Object> msgOut) {
        // Each call adds exactly one decoded object, allocated from the channel's allocator.
        msgOut.add(this.legacyMode.decode(ctx.alloc(), msgIn));
    }

    public static CipherMessageDecoder fromKeySeed(byte[] key, int ivSeed) {
        try {
            return new CipherMessageDecoder(
                    new CipherCodec(CryptoStrings.getRandom(), key, ivSeed));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
