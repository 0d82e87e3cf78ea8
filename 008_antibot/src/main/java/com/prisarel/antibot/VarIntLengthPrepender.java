/*
 * A Netty outbound encoder that frames each outgoing buffer by writing its readable length as a
 * VarInt, followed by the bytes themselves. encode hands the work to prependLength. prependLength
 * sizes the output once through lengthFieldSize, so the prefix and the body fit without the buffer
 * growing again. The single INSTANCE is marked @Sharable and keeps no per-channel fields, so one
 * object can serve every pipeline.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Encodes the requested array of bytes into a varint and byte array.
 */

@Sharable
public class VarIntLengthPrepender extends MessageToByteEncoder<ByteBuf> {

  public static final VarIntLengthPrepender INSTANCE = new VarIntLengthPrepender();

  private static int LENGTH_MASK_1 = -8323073 >>> 48 | -8323073 << ~48 + 1;
  private static int LENGTH_MASK_2 = Integer.reverse(262143);
  private static int LENGTH_MASK_3 = (2146435072 >>> 255 | 2146435072 << ~255 + 1) & ~0;
  private static int LENGTH_MASK_4 = Integer.reverse(15);
  private static int LENGTH_SIZE_1 = 16777216 >>> 88 | 16777216 << ~88 + 1;
  private static int LENGTH_SIZE_2 = (8192 >>> 236 | 8192 << ~236 + 1) & ~0;
  private static int LENGTH_SIZE_3 = 384 >>> 135 | 384 << -135;
  private static int LENGTH_SIZE_4 = Integer.reverse(536870912);
  private static int LENGTH_SIZE_5 = (40960 >>> 77 | 40960 << -77) & ~0;

  // Number of bytes the VarInt prefix for the given length takes.
  private static int lengthFieldSize(int value) {
    // Tests the value against successively wider masks and returns the size of the first bucket
    // whose masked bits are all clear; a value that fails every test falls through to the last
    // size.
    if ((value & LENGTH_MASK_1) == 0) {
      return LENGTH_SIZE_1;
    }
    if ((value & LENGTH_MASK_2) == 0) {
      return LENGTH_SIZE_2;
    }
    if ((value & LENGTH_MASK_3) == 0) {
      return LENGTH_SIZE_3;
    }
    return (value & LENGTH_MASK_4) == 0 ? LENGTH_SIZE_4 : LENGTH_SIZE_5;
  }

  protected void prependLength(ChannelHandlerContext ctx, ByteBuf from, ByteBuf to) {
    int bodyLen = from.readableBytes();
    // Reserving room for the prefix and the body up front means the two writes below need no
    // further expansion.
    to.ensureWritable(lengthFieldSize(bodyLen) + bodyLen);
    VarIntUtil.writeVarInt(to, bodyLen);
    // Copies all readable bytes of the source and advances its reader index, so the body written
    // matches the length just encoded.
    to.writeBytes(from);
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
    prependLength(ctx, msg, out);
  }
}
