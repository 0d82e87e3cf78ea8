/*
 * Netty inbound decoder that hands each received buffer to a PacketDecryptor and adds its output
 * as one message. The two factories choose the settings: an explicit key and IV, or an AesEngine
 * built with a secure random source and an int. Setup failures of type GeneralSecurityException
 * are rethrown unchecked.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class EncryptedPacketDecoder extends ByteToMessageDecoder {

    private static int encryptFlag;

    static {
        // Integer.reverse(0) is 0, so the key-and-IV factory passes false as the flag.
        encryptFlag = Integer.reverse(0);
    }
    
    private final PacketDecryptor decryptor;

    public static EncryptedPacketDecoder create(byte[] key, byte[] iv) {
        try {
            return new EncryptedPacketDecoder(new EncryptionSettings(encryptFlag != 0, key, iv));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static EncryptedPacketDecoder create(byte[] key, int rnd) {
        try {
            return new EncryptedPacketDecoder(new AesEngine(CipherProvider.getSecureRandom(), key, rnd));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private EncryptedPacketDecoder(DecoderSettings settings) {
        this.decryptor = new PacketDecryptor(settings);
    }
    
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Each decode call adds exactly one output message, taken from the decryptor's result for
        // the whole input buffer.
        out.add(decryptor.encode(ctx.alloc(), in));
    }
}
