/*
 * Netty inbound decoder that passes each received buffer through a cipher wrapper and emits the
 * result as the decoded message. Two factories build it from a shared secret: one with a
 * CipherCodec seeded from SecurityUtils' random source and a version, one with a
 * ByteBufCipherCodec given an explicit IV; both rethrow GeneralSecurityException as
 * RuntimeException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class EncryptedPacketDecoder extends ByteToMessageDecoder {

    /**
     * Rotating 0 leaves 0, so the flag is false when passed below.
     */
    private static int flag = (0 >>> 226 | 0 << -226) & ~0;
    private final BufferCodecWrapper cipher;

    private EncryptedPacketDecoder(PacketCipher codec) {
        this.cipher = new BufferCodecWrapper(codec);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        out.add(cipher.encode(ctx.alloc(), in));
    }

    public static EncryptedPacketDecoder createDes(byte[] sharedSecret, int version) {
        try {
            CipherCodec forge = new CipherCodec(SecurityUtils.getRandom(), sharedSecret, version);
            return new EncryptedPacketDecoder(forge);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static EncryptedPacketDecoder createIv(byte[] sharedSecret, byte[] iv) {
        try {
            ByteBufCipherCodec forge = new ByteBufCipherCodec(flag != 0, sharedSecret, iv);
            return new EncryptedPacketDecoder(forge);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
