/*
 * Netty outbound encoder that hands each outgoing ByteBuf to a BufferCodecWrapper, whose transfer
 * call writes the result into the output buffer. The two static factories build that wrapper from
 * a key and turn a checked GeneralSecurityException into an unchecked RuntimeException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class CipherEncoder extends MessageToByteEncoder<ByteBuf>
{
    /**
     * The expression rotates a constant right by 203, since Java keeps only the low five bits of
     * an int shift distance. Only whether the result is non-zero matters, as the boolean that
     * forKeyIv passes to CipherCodec.
     */
    private static int compressEnabled = 2048 >>> 203 | 2048 << ~203 + 1;
    private BufferCodecWrapper codec;

    public CipherEncoder(final BufferCodecWrapper codec) {
        this.codec = codec;
    }

    @Override
    protected void encode(final ChannelHandlerContext context, final ByteBuf in, final ByteBuf out) {
        this.encodeData(context, in, out);
    }
    
    public static CipherEncoder forKey(final byte[] key, final int ivOffset) {
        try {
            return new CipherEncoder(new IvCipherCodec(CryptoUtils.getRandom(), key, ivOffset));
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
    
    public static CipherEncoder forKeyIv(final byte[] key, final byte[] iv) {
        try {
            return new CipherEncoder(new CipherCodec(compressEnabled != 0, key, iv));
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
    
    protected void encodeData(final ChannelHandlerContext context, final ByteBuf in, final ByteBuf out) {
        this.codec.transfer(in, out);
    }
}
