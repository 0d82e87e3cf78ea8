/*
 * A Netty outbound encoder, shared as one stateless instance, that writes each outgoing buffer's
 * readable length as a VarInt prefix followed by the bytes themselves. Masks and sizes set at
 * class load let lengthPrefixSize choose the prefix width before anything is written.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntLengthEncoder extends MessageToByteEncoder<ByteBuf> {
	 private static int size5;
	 private static int size1;
	 private static int mask4;
	 private static int size3;
	 private static int mask3;
	 private static int mask1;
	 private static int mask2;
	 private static int size2;
	 private static int size4;
	public static final VarIntLengthEncoder INSTANCE = new VarIntLengthEncoder();
static {
  mask1 = Integer.reverse(33554431);
  size1 = Integer.reverse(Integer.MIN_VALUE);
  mask2 = Integer.reverse(262143);
  size2 = 268435456 >>> 251 | 268435456 << -251;
  mask3 = Integer.reverse(2047);
  size3 = 3 >>> 64 | 3 << -64;
  mask4 = 61440 >>> 176 | 61440 << -176;
  size4 = Integer.reverse(536870912);
  size5 = Integer.reverse( -1610612736);
}


 protected void encodeLength(ChannelHandlerContext ctx, ByteBuf from, ByteBuf to) {
  int length = from.readableBytes();
  // Reserving the prefix and the body together means the destination grows at most once.
  // writeBytes then consumes every readable byte of from.
  to.ensureWritable(lengthPrefixSize(length) + length);
  ByteBufCodec2.writeVarInt(to, length);
  to.writeBytes(from);
 }
 // Number of bytes the VarInt length prefix takes
 private static int lengthPrefixSize(int n) {
  // The masks clear the low 7, 14, 21 and 28 bits (~0x7F, ~0x3FFF, ~0x1FFFFF, ~0xFFFFFFF), and the
  // sizes run from 1 to 5. For length 300 (0x12C), mask1 leaves 0x100 but mask2 leaves zero, so
  // the prefix is 2 bytes.
  if ( (n & mask1) == 0 ) {
   return size1;
  }
  if ( (n & mask2) == 0 ) {
   return size2;
  }
  if ( (n & mask3) == 0 ) {
   return size3;
  }
  if ( (n & mask4) == 0 ) {
   return size4;
  }
  return VarIntLengthEncoder.size5;
 }
 @Override
 protected void encode(ChannelHandlerContext ctx, ByteBuf object, ByteBuf buf) {
  this.encodeLength(ctx, object, buf);
 }
}
