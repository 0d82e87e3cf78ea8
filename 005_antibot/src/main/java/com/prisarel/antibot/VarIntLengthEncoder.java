/*
 * Netty encoder that frames each outgoing buffer by prefixing its readable length as a VarInt,
 * with one shared stateless instance serving every channel.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntLengthEncoder extends MessageToByteEncoder<ByteBuf> {

    public static final VarIntLengthEncoder INSTANCE = new VarIntLengthEncoder();

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        encodeBuffer(ctx, msg, out);
    }

    protected void encodeBuffer(ChannelHandlerContext ctx, ByteBuf input, ByteBuf output) {
        int readable = input.readableBytes();
        // Reserving room for prefix and payload up front lets both writes proceed without growing
        // the buffer between them.
        output.ensureWritable(varIntSize(readable) + readable);
        BufferCodec.writeVarInt(output, readable);
        output.writeBytes(input);
    }

    private static final int threshold1 = 0xFFFFFF80;
    private static final int threshold2 = 0xFFFFC000;
    private static final int threshold3 = 0xFFE00000;
    private static final int threshold4 = 0xF0000000;
    private static final int oneByteSize = 1, twoByteSize = 2, threeByteSize = 3, fourByteSize = 4, fiveByteSize = 5;

    /**
     * The masks cover the bits above 7, 14, 21 and 28. For example, 300 sets bit 8, so it fails
     * the first mask but passes the second and needs 2 bytes. A negative value hits every mask and
     * needs 5 bytes.
     */
    private static int varIntSize(int value) {
        if ((value & threshold1) == 0) {
            return oneByteSize;
        } else if ((value & threshold2) == 0) {
            return twoByteSize;
        } else if ((value & threshold3) == 0) {
            return threeByteSize;
        }
        return (value & threshold4) == 0 ? fourByteSize : fiveByteSize;
    }
}
