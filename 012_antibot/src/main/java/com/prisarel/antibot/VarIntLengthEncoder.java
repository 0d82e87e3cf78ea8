/*
 * A Netty encoder that frames each outgoing ByteBuf by writing its readable length as a VarInt
 * ahead of the bytes. One shared INSTANCE serves every pipeline because the handler keeps no
 * per-channel state. The static block must assign the mask and length fields before INSTANCE is
 * created. encode hands off to writeFrame, which reserves room once and then writes the prefix and
 * the payload.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@Sharable
public class VarIntLengthEncoder extends MessageToByteEncoder<ByteBuf> {
  private static int maskLevel1;
  
  public static final VarIntLengthEncoder INSTANCE;
  
  private static int maskLevel2;
  
  private static int maskLevel3;
  
  private static int maskLevel4;
  
  private static int oneByteLength;
  
  private static int twoByteLength;
  
  private static int threeByteLength;
  
  private static int fourByteLength;
  
  private static int fiveByteLength;

  static {
    // Each mask selects the bits that a VarInt of that size cannot hold. The length field paired
    // with it is the size returned when those bits are all clear.
    maskLevel1 = Integer.reverse(33554431);
    oneByteLength = Integer.reverse(-2147483648);
    maskLevel2 = Integer.reverse(262143);
    twoByteLength = Integer.reverse(1073741824);
    maskLevel3 = Integer.reverse(2047);
    threeByteLength = Integer.reverse(-1073741824);
    maskLevel4 = Integer.reverse(15);
    fourByteLength = 0x40000000 >>> 252 | 0x40000000 << -252 + 32 & 0x0;
    fiveByteLength = 0x14000000 >>> 58 | 0x14000000 << -58 + 32;
    INSTANCE = new VarIntLengthEncoder();
  }
  
  // Number of bytes the VarInt encoding of value takes.
  private static int lengthPrefixSize(int value) {
    // The masks are tested from the smallest encoding upward, and the first size whose excluded
    // bits are clear is returned. A value that passes no test gets the largest size.
    return ((value & maskLevel1) == 0) ? oneByteLength : (
      ((value & maskLevel2) == 0) ? twoByteLength : (
      ((value & maskLevel3) == 0) ? threeByteLength : (
      ((value & maskLevel4) == 0) ? fourByteLength : fiveByteLength)));
  }
  
  protected void writeFrame(ChannelHandlerContext context, ByteBuf source, ByteBuf target) {
    int readableBytes = source.readableBytes();
    int headerSize = lengthPrefixSize(readableBytes);
    // Reserving prefix plus payload up front means both writes run without growing target again.
    target.ensureWritable(headerSize + readableBytes);
    PacketIO.writeVarInt(target, readableBytes);
    // writeBytes advances the reader index of source. MessageToByteEncoder releases msg after
    // encode returns, so writeFrame must not release it.
    target.writeBytes(source);
  }
  
  @Override
  protected void encode(ChannelHandlerContext context, ByteBuf msg, ByteBuf out) {
    writeFrame(context, msg, out);
  }
}
