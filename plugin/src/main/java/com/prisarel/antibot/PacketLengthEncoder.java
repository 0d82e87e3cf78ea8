/*
 * Netty outbound encoder that frames each ByteBuf by writing its readable byte count as a VarInt,
 * then the bytes themselves. The space reserved comes from VarIntLengthEncoder5.lengthFieldSize
 * and the writing from VarIntReader.writeVarInt, so both must agree on the VarInt format for the
 * reservation to fit.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class PacketLengthEncoder extends MessageToByteEncoder<ByteBuf> {

    public static VarIntLengthEncoder5 varintConstants;
    private static int oneByteMask;
    private static int twoByteMask;
    private static int threeByteMask;
    private static int fourByteMask;
    private static int oneByteLength;
    private static int twoByteLength;
    private static int threeByteLength;
    private static int fourByteLength;

    private static int varintSize(int salt) {
        return (salt & VarIntLengthEncoder5.LENGTH_MASK_1) == 0 ? VarIntLengthEncoder5.LENGTH_SIZE_1
                : (salt & VarIntLengthEncoder5.LENGTH_MASK_2) == 0 ? VarIntLengthEncoder5.LENGTH_SIZE_2
                : (salt & VarIntLengthEncoder5.LENGTH_MASK_3) == 0 ? VarIntLengthEncoder5.LENGTH_SIZE_3
                : (salt & VarIntLengthEncoder5.LENGTH_MASK_4) == 0 ? VarIntLengthEncoder5.LENGTH_SIZE_4
                : VarIntLengthEncoder5.LENGTH_SIZE_5;
    }

    // prefixes the outgoing frame with its VarInt-encoded length
    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf target) {
        // Captured before writeBytes, which advances msg's reader index and drains it.
        int readableBytes = msg.readableBytes();
        // Reserving header plus payload at once avoids growing target between the two writes.
        target.ensureWritable(VarIntLengthEncoder5.lengthFieldSize(readableBytes) + readableBytes);
        VarIntReader.writeVarInt(target, readableBytes);
        target.writeBytes(msg);
    }
}
