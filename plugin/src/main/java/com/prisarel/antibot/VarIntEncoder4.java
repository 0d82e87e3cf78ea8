/*
 * Netty encoder that prefixes each outgoing buffer with its readable length as a VarInt. The
 * length and mask tables are set once at class load and never change, so one INSTANCE can be
 * shared across pipelines.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntEncoder4 extends MessageToByteEncoder<ByteBuf> {

  public static final VarIntEncoder4 INSTANCE;

  private static int LENGTH_SIZE_5;
  private static int LENGTH_SIZE_4;
  private static int LENGTH_SIZE_3;
  private static int LENGTH_SIZE_2;
  private static int LENGTH_SIZE_1;
  private static int LENGTH_MASK_4;
  private static int LENGTH_MASK_3;
  private static int LENGTH_MASK_2;
  private static int LENGTH_MASK_1;

  static {
    // Each right-hand side is a bit rotation or Integer.reverse of a literal. varIntSize and
    // encodeInto depend on these values, so edit them together.
    LENGTH_MASK_1 = -8323073 >>> 48 | -8323073 << ((48 ^ -1) + 1);
    LENGTH_SIZE_1 = 16777216 >>> 88 | 16777216 << ((88 ^ -1) + 1);
    LENGTH_MASK_2 = Integer.reverse(262143);
    LENGTH_SIZE_2 = (8192 >>> 236 | 8192 << ((236 ^ -1) + 1)) & ~0;
    LENGTH_MASK_3 = (2146435072 >>> 255 | 2146435072 << ((255 ^ -1) + 1)) & ~0;
    LENGTH_SIZE_3 = 384 >>> 135 | 384 << -135;
    LENGTH_MASK_4 = Integer.reverse(15);
    LENGTH_SIZE_4 = Integer.reverse(536870912);
    LENGTH_SIZE_5 = (40960 >>> 77 | 40960 << -77) & ~0;
    INSTANCE = new VarIntEncoder4();
  }

  // Number of bytes the VarInt encoding of the value occupies.
  private static int varIntSize(int value) {
    // Masks are tested in order, and the first one with no bits set in value chooses the size.
    if ((value & LENGTH_MASK_1) == 0) {
      return LENGTH_SIZE_1;
    }
    if ((value & LENGTH_MASK_2) == 0) {
      return LENGTH_SIZE_2;
    }
    if ((value & LENGTH_MASK_3) == 0) {
      return LENGTH_SIZE_3;
    }
    return (value & LENGTH_MASK_4) == 0
      ? LENGTH_SIZE_4
      : LENGTH_SIZE_5;
  }

  protected void encodeInto(ChannelHandlerContext ctx, ByteBuf msg,
                            ByteBuf out) {
    int length = msg.readableBytes();
    int lengthSize = varIntSize(length);
    // Reserves prefix plus payload in one step, so the two writes below do not grow the buffer
    // again. An empty msg still gets its length prefix.
    out.ensureWritable(lengthSize + length);
    VarIntReader.writeVarInt(out, length);
    // Advances msg's reader index past the copied bytes.
    out.writeBytes(msg);
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
    encodeInto(ctx, msg, out);
  }
}
