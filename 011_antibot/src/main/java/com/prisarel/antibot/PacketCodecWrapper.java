/*
 * Forwards ciphering work to a BufferCipher. It also keeps one reusable byte array per thread,
 * which readIntoThreadLocal fills with a buffer's readable bytes instead of allocating each time.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class PacketCodecWrapper {

    private static final ThreadLocal<byte[]> readBuffer = new ByteArrayThreadLocal();
    static final ThreadLocal<byte[]> scratchBuffer = new ByteArrayThreadLocal();
    private final BufferCipher delegate;
    private static final int var = ( 0 << 3 );

    public PacketCodecWrapper( final BufferCipher delegate ) {
        this.delegate = delegate;
    }

    public void cipher( final ByteBuf in, final ByteBuf out ) {
        this.delegate.cipher( in, out );
    }

    public ByteBuf allocateCiphered( final ByteBufAllocator ctx, final ByteBuf in ) {
        return this.delegate.allocateCiphered( ctx, in );
    }

    /**
     * The thread's array grows only when it is too small and never shrinks, so the returned array
     * can be longer than the data. Only the first sourceLength bytes are valid, copied to offset
     * zero because var is zero. They are overwritten by the next call on the same thread. The read
     * also advances source's reader index.
     */
    static byte[] readIntoThreadLocal( final ByteBuf source ) {
        byte[] localBuffer = PacketCodecWrapper.readBuffer.get();
        final int sourceLength = source.readableBytes();
        if ( localBuffer.length < sourceLength ) {
            PacketCodecWrapper.readBuffer.set(localBuffer = new byte[ sourceLength ]);
        }
        source.readBytes( localBuffer, PacketCodecWrapper.var, sourceLength );
        return localBuffer;
    }

}
