/*
 * A Netty encoder that prefixes each ByteBuf with its readable length as a VarInt, written by
 * PacketCodec2, and then copies the body. It keeps no per-channel state, so one shared instance is
 * marked Sharable.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntFrameEncoder extends MessageToByteEncoder<ByteBuf> {
  private static int mask1 = (-532676609 >>> 86 | -532676609 << -86) & ~0;
  private static int size1Byte;
  private static int mask2;

  static {
    size1Byte = Integer.reverse(-2147483648);
    mask2 = (1073737728 >>> 158 | 1073737728 << -158) & ~0;
    size2Bytes = -2147483648 >>> 158 | -2147483648 << ~158 + 1;
    mask3 = 16769024 >>> 56 | 16769024 << ~56 + 1;
    size3Bytes = 12288 >>> 108 | 12288 << ~108 + 1;
    mask4 = Integer.reverse(15);
    size4Bytes = Integer.reverse(536870912);
    size5Bytes = Integer.reverse(-1610612736);
    instance = new VarIntFrameEncoder();
  }

  private static int size2Bytes;
  public static final VarIntFrameEncoder instance;

  private static int mask3;

  private static int size3Bytes;
  private static int mask4;
  private static int size4Bytes;
  private static int size5Bytes;

  // Writes the frame prefixed with its length as a VarInt.
  protected void writeFrame(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
    int bodyLen = msg.readableBytes();
    // Reserves room for the prefix and the body together, so the output buffer grows at most once.
    out.ensureWritable(varIntSize(bodyLen) + bodyLen);
    PacketCodec2.writeVarInt(out, bodyLen);
    // Copying advances msg's reader index, so the body is consumed.
    out.writeBytes(msg);
  }

  private static int varIntSize(int paramInt) {
    // The masks are tested in order, and the first whose AND with the length is zero picks the
    // prefix size; if none is zero, size5Bytes is used.
    if ((paramInt & mask1) == 0) {
      return size1Byte;
    } else if ((paramInt & mask2) == 0) {
      return size2Bytes;
    } else {
      return (paramInt & mask3) == 0
          ? size3Bytes
          : ((paramInt & mask4) == 0 ? size4Bytes : size5Bytes);
    }
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
    writeFrame(ctx, msg, out);
  }
}
