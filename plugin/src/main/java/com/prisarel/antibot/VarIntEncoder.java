/*
 * Netty outbound encoder for ByteBuf messages whose encode passes the context and both buffers to
 * encodeWithPrefix on VarIntLengthEncoder5. A static block first sets the masks and byte counts,
 * including one stored on VarIntLengthEncoder5, then builds INSTANCE. sizeForBits reads those
 * values, so it relies on that block having run.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@Sharable
public class VarIntEncoder extends MessageToByteEncoder<ByteBuf> {

    public static final VarIntLengthEncoder5 INSTANCE;

    static
    {
        LENGTH_MASK_1 = (-8323073 >>> 48 | -8323073 << Integer.BYTES * Byte.SIZE - 48);
        LENGTH_SIZE_1 = (16777216 >>> 88 | 16777216 << Integer.BYTES * Byte.SIZE - 88);
        LENGTH_MASK_2 = Integer.reverse(262143);
        VarIntLengthEncoder5.LENGTH_SIZE_2 = 8192 >>> 236 | 8192 << Integer.BYTES * Byte.SIZE - 236 & -1;
        LENGTH_MASK_3 = (2146435072 >>> 255 | 2146435072 << Integer.BYTES * Byte.SIZE - 255) & -1;
        LENGTH_SIZE_3 = 384 >>> 135 | 384 << -135;
        LENGTH_MASK_4 = Integer.reverse(15);
        LENGTH_SIZE_4 = Integer.reverse(536870912);
        LENGTH_SIZE_5 = (40960 >>> 77 | 40960 << -77) & -1;
        // INSTANCE is created last, after every mask and size has been assigned.
        INSTANCE = new VarIntLengthEncoder5();
    }
    
    private static int LENGTH_MASK_1;
    private static int LENGTH_MASK_2;
    private static int LENGTH_SIZE_1;
    private static int LENGTH_SIZE_3;
    private static int LENGTH_MASK_3;
    private static int LENGTH_MASK_4;
    private static int LENGTH_SIZE_4;
    private static int LENGTH_SIZE_5;

    // Number of bytes the value takes when written as a VarInt
    private static int sizeForBits(int x)
{
    // Masks are tried in order, and the first one sharing no bits with x picks the size; if none
    // match, LENGTH_SIZE_5 is returned.
    return ( x & LENGTH_MASK_1 ) == 0 ? LENGTH_SIZE_1
            : ( x & LENGTH_MASK_2 ) == 0 ? VarIntLengthEncoder5.LENGTH_SIZE_2
            : ( x & LENGTH_MASK_3 ) == 0 ? LENGTH_SIZE_3
            : ( x & LENGTH_MASK_4 ) == 0 ? LENGTH_SIZE_4
            : LENGTH_SIZE_5;
}

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) throws Exception {
        ((VarIntLengthEncoder5)(Object) this).encodeWithPrefix( ctx, in, out );
    }
}
