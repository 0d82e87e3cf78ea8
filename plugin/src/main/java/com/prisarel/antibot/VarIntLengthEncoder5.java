/*
 * Netty encoder that frames each outgoing buffer by writing its readable length as a VarInt
 * through VarIntReader.writeVarInt, then the payload bytes. lengthFieldSize predicts the prefix
 * width, so the output can be grown to the full frame size before anything is written. The handler
 * keeps no per-channel state and is marked Sharable, so the single INSTANCE can sit in many
 * pipelines at once.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntLengthEncoder5 extends MessageToByteEncoder<ByteBuf> {
    static int LENGTH_MASK_1 = -8323073 >>> 48 | -8323073 << ~48 + 1;
    public static final VarIntLengthEncoder5 INSTANCE;
    static int LENGTH_MASK_2;
    static int LENGTH_SIZE_3;
    static int LENGTH_SIZE_2;
    static int LENGTH_SIZE_1 = 16777216 >>> 88 | 16777216 << ~88 + 1;
    static int LENGTH_MASK_4;
    static int LENGTH_MASK_3;
    static int LENGTH_SIZE_5;
    static int LENGTH_SIZE_4;

    static {
        LENGTH_MASK_2 = Integer.reverse(262143);
        LENGTH_SIZE_2 = (8192 >>> 236 | 8192 << ~236 + 1) & ~0;
        LENGTH_MASK_3 = (2146435072 >>> 255 | 2146435072 << ~255 + 1) & ~0;
        LENGTH_SIZE_3 = 384 >>> 135 | 384 << -135;
        LENGTH_MASK_4 = Integer.reverse(15);
        LENGTH_SIZE_4 = Integer.reverse(536870912);
        LENGTH_SIZE_5 = (40960 >>> 77 | 40960 << -77) & ~0;
        INSTANCE = new VarIntLengthEncoder5();
    }

    // Number of bytes the VarInt form of the given length takes
    static int lengthFieldSize(final int length) {
        // Checks run from the narrowest width upward. Each mask covers the bits that would need a
        // longer prefix, so the first mask leaving no bits set picks the width, and the final test
        // chooses between the two widest sizes.
        if ((length & VarIntLengthEncoder5.LENGTH_MASK_1) == 0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_1;
        }
        if ((length & VarIntLengthEncoder5.LENGTH_MASK_2) == 0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_2;
        }
        if ((length & VarIntLengthEncoder5.LENGTH_MASK_3) == 0) {
            return VarIntLengthEncoder5.LENGTH_SIZE_3;
        }
        return (length & VarIntLengthEncoder5.LENGTH_MASK_4) == 0 ? VarIntLengthEncoder5.LENGTH_SIZE_4 : VarIntLengthEncoder5.LENGTH_SIZE_5;
    }

    protected void encodeWithPrefix(final ChannelHandlerContext channelHandlerContext, final ByteBuf byteBuf, final ByteBuf byteBuf2) {
        final int readableBytes = byteBuf.readableBytes();
        // Reserving prefix plus payload in one call means the two writes below never have to grow
        // the buffer separately.
        byteBuf2.ensureWritable(lengthFieldSize(readableBytes) + readableBytes);
        VarIntReader.writeVarInt(byteBuf2, readableBytes);
        // writeBytes advances the source's reader index, so the message is fully consumed once it
        // has been framed.
        byteBuf2.writeBytes(byteBuf);
    }

    @Override
    protected void encode(final ChannelHandlerContext channelHandlerContext, final ByteBuf msg, final ByteBuf byteBuf) {
        // Only delegates; encodeWithPrefix is protected and not final, so a subclass can change
        // the framing there.
        this.encodeWithPrefix(channelHandlerContext, msg, byteBuf);
    }
}
