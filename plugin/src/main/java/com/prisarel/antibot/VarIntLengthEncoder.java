/*
 * Frames each outgoing buffer by prefixing its readable length as a VarInt. Because the encoder
 * keeps no per-channel state, it is marked sharable, and the single INSTANCE can be added to many
 * pipelines.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntLengthEncoder extends MessageToByteEncoder<ByteBuf> {

    private static final int LENGTH_MASK_1 = -128;
    private static final int LENGTH_MASK_2 = -16384;
    private static final int LENGTH_MASK_3 = -2097152;
    private static final int LENGTH_MASK_4 = -268435456;
    private static final int LENGTH_SIZE_1 = 1;
    private static final int LENGTH_SIZE_2 = 2;
    private static final int LENGTH_SIZE_3 = 3;
    private static final int LENGTH_SIZE_4 = 4;
    private static final int LENGTH_SIZE_5 = 5;

    public static final VarIntLengthEncoder INSTANCE = new VarIntLengthEncoder();

    // Number of bytes the value takes when written as a VarInt.
    private static int varIntSize(int i) {
        if ((i & LENGTH_MASK_1) == 0) {
            return LENGTH_SIZE_1;
        }
        if ((i & LENGTH_MASK_2) == 0) {
            return LENGTH_SIZE_2;
        }
        if ((i & LENGTH_MASK_3) == 0) {
            return LENGTH_SIZE_3;
        }
        return ((i & LENGTH_MASK_4) == 0) ? LENGTH_SIZE_4 : LENGTH_SIZE_5;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        this.writeFrame(ctx, in, out);
    }

    protected void writeFrame(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        int readableBytes = in.readableBytes();
        // Reserves room for the prefix and the payload together, so the two writes need at most
        // one growth of the buffer.
        out.ensureWritable(varIntSize(readableBytes) + readableBytes);
        VarIntReader.writeVarInt(out, readableBytes);
        // Copying advances the input's reader index, consuming the whole body.
        out.writeBytes(in);
    }
}
