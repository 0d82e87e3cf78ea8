/*
 * Netty encoder that prefixes each outgoing buffer with its readable length as a VarInt, then
 * copies the bytes after it. One shared instance serves all pipelines.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * It is stateless, so INSTANCE can sit in many pipelines at once.
 */
@Sharable
public class VarIntLengthEncoder2 extends MessageToByteEncoder<ByteBuf> {

    public static final VarIntLengthEncoder2 INSTANCE = new VarIntLengthEncoder2();

    private static final int LENGTH_MASK_1 = 0xFFFFFF80;
    private static final int LENGTH_SIZE_1 = 1;
    private static final int LENGTH_MASK_2 = 0xFFFFC000;
    private static final int LENGTH_SIZE_2 = 2;
    private static final int LENGTH_MASK_3 = 0xFFE00000;
    private static final int LENGTH_SIZE_3 = 3;
    private static final int LENGTH_MASK_4 = 0xF0000000;
    private static final int LENGTH_SIZE_4 = 4;
    private static final int LENGTH_SIZE_5 = 5;

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        int readableBytes = in.readableBytes();
        int varIntLength = lengthFieldSize(readableBytes);
        // Reserving room for prefix plus payload at once avoids growing the buffer twice.
        out.ensureWritable(readableBytes + varIntLength);
        VarIntReader.writeVarInt(out, readableBytes);
        // This consumes all readable bytes of in.
        out.writeBytes(in);
    }

    // Number of bytes the VarInt encoding of the given length takes.
    private static int lengthFieldSize(int length) {
        // Each mask keeps the bits above 7, 14, 21 or 28, so for 300 the first test fails and the
        // second gives 2 bytes.
        if ((length & LENGTH_MASK_1) == 0) return LENGTH_SIZE_1;
        if ((length & LENGTH_MASK_2) == 0) return LENGTH_SIZE_2;
        if ((length & LENGTH_MASK_3) == 0) return LENGTH_SIZE_3;
        return (length & LENGTH_MASK_4) == 0 ? LENGTH_SIZE_4 : LENGTH_SIZE_5;
    }
}
