/*
 * Prefixes each outgoing buffer with its length as a VarInt, then copies the buffer's bytes after
 * it. The handler keeps no state, so one shared instance can serve every channel.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntLengthEncoder extends MessageToByteEncoder<ByteBuf> {

	protected void writeFrame(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf0, ByteBuf byteBuf1) {
		int i = byteBuf0.readableBytes();
		int j = varIntSize(i);
		// Reserving room for the prefix and the payload together grows the output at most once.
		// For example, 300 readable bytes need a 2-byte prefix, so 302 bytes are ensured.
		byteBuf1.ensureWritable(j + i);
		VarIntUtils.writeVarInt(byteBuf1, i);
		byteBuf1.writeBytes(byteBuf0);
	}

	protected void encode(ChannelHandlerContext channelHandlerContext, ByteBuf object, ByteBuf byteBuf1) {
		this.writeFrame(channelHandlerContext, object, byteBuf1);
	}

	// Number of bytes needed to write the value as a VarInt.
	private static int varIntSize(int i) {
		// A VarInt carries 7 bits per byte, and the masks test for set bits at position 28, 21, 14
		// or 7 and above. For example, 200 has a bit at or above 128 but none at or above 16384,
		// so it needs 2 bytes.
		return (i & -268435456) != 0 ? 5
				: (i & -2097152) != 0 ? 4 : (i & -16384) != 0 ? 3 : (i & -128) != 0 ? 2 : 1;
	}

	public static final VarIntLengthEncoder INSTANCE = new VarIntLengthEncoder();
}
