/*
 * Netty encoder that frames each outgoing buffer by writing its readable length as a prefix, then
 * copying the payload. One stateless instance is built in the static block, and because the class
 * is marked Sharable, that instance can sit in many pipelines at once.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class LengthPrefixEncoder extends MessageToByteEncoder<ByteBuf> {

    private static int oneByteMask;
    private static int oneByte;
    private static int twoByteMask;
    private static int twoBytes;
    private static int threeByteMask;
    private static int threeBytes;
    private static int fourByteMask;
    private static int fourBytes;
    private static int fiveBytes;

    public static final LengthPrefixEncoder instance;

    static {
        // The masks keep the bits above 7, 14, 21 and 28 bits; if none of those bits are set, the
        // value fits in that many 7-bit groups.
        oneByteMask = 0xFFFFFF80;
        oneByte = 1;
        twoByteMask = 0xFFFFC000;
        twoBytes = 2;
        threeByteMask = 0xFFE00000;
        threeBytes = 3;
        fourByteMask = 0xF0000000;
        fourBytes = 4;
        fiveBytes = 5;
        instance = new LengthPrefixEncoder();
    }

    // Number of bytes the value takes when written as a VarInt
    private static int lengthFieldSize(int value) {
        // For 300, 300 & 0xFFFFFF80 is nonzero but 300 & 0xFFFFC000 is zero, giving 2 bytes. Any
        // negative value has its top bit set and takes 5.
        if ((value & oneByteMask) == 0) {
            return oneByte;
        }
        if ((value & twoByteMask) == 0) {
            return twoBytes;
        }
        if ((value & threeByteMask) == 0) {
            return threeBytes;
        }
        return (value & fourByteMask) == 0 ? fourBytes : fiveBytes;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        writeFrame(ctx, msg, out);
    }

    protected void writeFrame(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        int payloadSize = msg.readableBytes();
        int prefixSize = lengthFieldSize(payloadSize);
        // Reserving prefix plus payload up front lets out grow at most once before both writes.
        out.ensureWritable(payloadSize + prefixSize);
        VarIntReader.writeVarInt(out, payloadSize);
        // writeBytes advances msg's reader index, so the payload is consumed from the source
        // buffer.
        out.writeBytes(msg);
    }

}
