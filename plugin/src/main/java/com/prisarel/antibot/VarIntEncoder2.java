/*
 * Netty outbound encoder that prefixes each ByteBuf with its readable length as a VarInt. encode
 * measures the payload and gets the VarInt size from the masks set in the static block. It then
 * reserves room for both the prefix and the payload, writes the length through
 * VarIntReader.writeVarInt, and copies the bytes. The encoder holds no per-channel state and is
 * Sharable, so the single sizes instance can serve many pipelines.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntEncoder2 extends MessageToByteEncoder<ByteBuf> {

    public static final VarIntEncoder2 sizes;

    // Masks for the bits a VarInt of the given length cannot hold, and the matching byte counts
    private static int oneByteMask, fiveBytes, twoBytesMask, threeBytes, twoBytes, oneByte, threeBytesMask, fourBytes, fourBytesMask;

    static {
        VarIntEncoder2.oneByteMask = -8323073 >>> 48 | -8323073 << ~48 + 1;
        VarIntEncoder2.oneByte = 16777216 >>> 88 | 16777216 << ~88 + 1;
        VarIntEncoder2.twoBytesMask = Integer.reverse(262143);
        VarIntEncoder2.twoBytes = (8192 >>> 236 | 8192 << ~236 + 1) & ~0;
        VarIntEncoder2.threeBytesMask = (2146435072 >>> 255 | 2146435072 << ~255 + 1) & ~0;
        VarIntEncoder2.threeBytes = 384 >>> 135 | 384 << -135;
        VarIntEncoder2.fourBytesMask = Integer.reverse(15);
        VarIntEncoder2.fourBytes = Integer.reverse(536870912);
        VarIntEncoder2.fiveBytes = (40960 >>> 77 | 40960 << -77) & ~0;
        sizes = new VarIntEncoder2();
    }

    /**
     * Tests the masks from shortest length to longest and returns the byte count for the first
     * mask whose bits are all clear in value, falling back to the five-byte count.
     */
    private static int varIntSize(int value) {
        if ((value & VarIntEncoder2.oneByteMask) == 0) return VarIntEncoder2.oneByte;
        if ((value & VarIntEncoder2.twoBytesMask) == 0) return VarIntEncoder2.twoBytes;
        if ((value & VarIntEncoder2.threeBytesMask) == 0) return VarIntEncoder2.threeBytes;
        return (value & VarIntEncoder2.fourBytesMask) == 0 ? VarIntEncoder2.fourBytes : VarIntEncoder2.fiveBytes;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        int bytes = msg.readableBytes();
        int size = VarIntEncoder2.varIntSize(bytes);
        // Reserving prefix plus payload in one call lets out grow at most once, not once for the
        // prefix and again for the payload.
        out.ensureWritable(size + bytes);
        VarIntReader.writeVarInt(out, bytes);
        // writeBytes advances msg's reader index, so msg is fully consumed; MessageToByteEncoder
        // releases msg after encode returns.
        out.writeBytes(msg);
    }
}
