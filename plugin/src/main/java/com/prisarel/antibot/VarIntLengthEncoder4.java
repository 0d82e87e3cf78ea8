/*
 * Netty outbound encoder that writes each outgoing ByteBuf's readable byte count as a VarInt
 * prefix, then copies the payload after it. encode delegates to writeLengthPrefixed, which
 * reserves room using lengthFieldSize before writing, so the output needs only one capacity check.
 * The handler is marked Sharable and used through one shared INSTANCE, which works because it
 * keeps no per-channel state.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntLengthEncoder4 extends MessageToByteEncoder<ByteBuf> {

    public static final VarIntLengthEncoder4 INSTANCE = new VarIntLengthEncoder4();

    // Masks that a length must clear to fit in a given number of VarInt bytes, and those byte counts
    private static int LENGTH_MASK_1;
    private static int LENGTH_SIZE_1;
    private static int LENGTH_MASK_2;
    private static int LENGTH_SIZE_2;
    private static int LENGTH_MASK_3;
    private static int LENGTH_SIZE_3;
    private static int LENGTH_MASK_4;
    private static int LENGTH_SIZE_4;
    private static int LENGTH_SIZE_5;

    static {
        LENGTH_MASK_1 = -8323073 >>> 48 | -8323073 << ~48 + 1;
        LENGTH_SIZE_1 = 16777216 >>> 88 | 16777216 << ~88 + 1;
        LENGTH_MASK_2 = Integer.reverse(262143);
        LENGTH_SIZE_2 = (8192 >>> 236 | 8192 << ~236 + 1) & ~0;
        LENGTH_MASK_3 = (2146435072 >>> 255 | 2146435072 << ~255 + 1) & ~0;
        LENGTH_SIZE_3 = 384 >>> 135 | 384 << -135;
        LENGTH_MASK_4 = Integer.reverse(15);
        LENGTH_SIZE_4 = Integer.reverse(536870912);
        LENGTH_SIZE_5 = (40960 >>> 77 | 40960 << -77) & ~0;
    }

    // Number of bytes the length takes when written as a VarInt
    private static int lengthFieldSize(int length) {
        // The masks are tested from the smallest byte count upward, so the first one the length
        // clears decides the size. Any length that fails every mask gets LENGTH_SIZE_5.
        if ((length & LENGTH_MASK_1) == 0) {
            return LENGTH_SIZE_1;
        }
        if ((length & LENGTH_MASK_2) == 0) {
            return LENGTH_SIZE_2;
        }
        if ((length & LENGTH_MASK_3) == 0) {
            return LENGTH_SIZE_3;
        }
        if ((length & LENGTH_MASK_4) == 0) {
            return LENGTH_SIZE_4;
        }
        return LENGTH_SIZE_5;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        writeLengthPrefixed(ctx, msg, out);
    }

    protected void writeLengthPrefixed(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        int frameLength = msg.readableBytes();
        // Reserving prefix plus payload up front lets both writes below proceed without the buffer
        // growing midway.
        out.ensureWritable(lengthFieldSize(frameLength) + frameLength);
        // lengthFieldSize only sizes the reservation. If it disagrees with what writeVarInt
        // writes, the buffer simply grows again.
        VarIntReader.writeVarInt(out, frameLength);
        // writeBytes moves msg's reader index to its end. MessageToByteEncoder releases msg after
        // encode returns.
        out.writeBytes(msg);
    }
}
