package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@Sharable
public class BufferCopyEncoder extends MessageToByteEncoder<ByteBuf> {

    private static int sizeMask = Integer.reverse(33554431);

    private static int smallSize = Integer.MIN_VALUE >>> 159 | Integer.MIN_VALUE << ~159 + 1;

    private static int mediumMask = Integer.reverse(262143);

    private static int mediumSize = (512 >>> 8 | 512 << -8) & ~0;

    private static int largeMask = (524032 >>> 115 | 524032 << ~115 + 1) & ~0;

    private static int largeSize = (100663296 >>> 153 | 100663296 << -153) & ~0;

    private static int hugeMask = 2013265920 >>> 191 | 2013265920 << ~191 + 1;

    private static int hugeSize = Integer.reverse(536870912);

    private static int maxSize = 1342177280 >>> 124 | 1342177280 << -124;

    public static final BufferCopyEncoder INSTANCE;

    // Number of bytes needed for the length prefix of the given length
    private static int capacityFor(int length) {
        if ((length & sizeMask) == 0) {
            return smallSize;
        } else if ((length & mediumMask) == 0) {
            return mediumSize;
        } else if ((length & largeMask) == 0) {
            return largeSize;
        } else {
            return (length & hugeMask) == 0 ? hugeSize : maxSize;
        }
    }

    protected void encodeBuffer(ChannelHandlerContext context, ByteBuf in, ByteBuf out) {
        int readableBytes = in.readableBytes();
        out.ensureWritable(readableBytes + capacityFor(readableBytes));
        ByteBufCodec.writeVarInt(out, readableBytes);
        out.writeBytes(in);
    }

    @Override
    protected void encode(ChannelHandlerContext context, ByteBuf msg, ByteBuf out) {
        this.encodeBuffer(context, msg, out);
    }

    static {
        INSTANCE = new BufferCopyEncoder();
    }
}
