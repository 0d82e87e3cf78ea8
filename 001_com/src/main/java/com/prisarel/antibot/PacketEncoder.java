/*
 * A Netty encoder that passes each outgoing buffer through a CompressionWrapper built around a
 * cipher codec. Instances come only from the two static factories. One builds an AesStreamCipher
 * from a key, a packet count and EncryptedStrings' random source. The other builds a
 * DesCipherCodec from an IV and a secret key.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class PacketEncoder extends MessageToByteEncoder<ByteBuf> {

    private final CompressionWrapper wrapper;
    private static int ivEnabled;

    static {
        // A nonzero value makes createWithIv pass true as the first DesCipherCodec argument.
        ivEnabled = Integer.reverse(Integer.MIN_VALUE);
    }

    /**
     * This constructor is private, so every encoder is built by one of the factories below.
     */
    private PacketEncoder(PacketCodec2 locChaCha2019LikeStreamCipher) {
        this.wrapper = new CompressionWrapper(locChaCha2019LikeStreamCipher);
    }

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, ByteBuf src, ByteBuf destination) {
        encodeBuffer(channelHandlerContext, src, destination);
    }

    protected void encodeBuffer(ChannelHandlerContext ctx, ByteBuf encryptable, ByteBuf dest) {
        this.wrapper.writeTo(encryptable, dest);
    }

    public static PacketEncoder createFromKey(byte[] securityKey, int packetCount) {
        try {
            return new PacketEncoder(new AesStreamCipher(EncryptedStrings.getRandom(),
                    securityKey, packetCount));
        } catch (GeneralSecurityException e) {
            // The checked GeneralSecurityException is rethrown unchecked, so callers of the
            // factory need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static PacketEncoder createWithIv(byte[] ivKey, byte[] secretKey) {
        try {
            return new PacketEncoder(new DesCipherCodec(ivEnabled != 0, ivKey, secretKey));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
