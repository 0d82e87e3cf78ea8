/*
 * A sharable Netty encoder that prefixes each outgoing ByteBuf with its readable length written as
 * a VarInt. writeFrame measures the payload and asks for the size of the length field. It then
 * reserves room for header plus payload in one call, writes the VarInt and copies the bytes.
 * encode hands each message on to encodeWithPrefix. computeHeaderSize picks a field size by
 * testing the value against masks that the static block assigns once on class load.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@Sharable
public class ByteEncoderHandler extends MessageToByteEncoder<ByteBuf> {
   public static VarIntLengthEncoder5 INSTANCE;
    private static int flagA;
    private static int flagF;
    private static int flagC;
    private static int flagD;
    private static int flagH;
    private static int flagG;
    private static int flagI;

    static {
      VarIntLengthEncoder5.LENGTH_MASK_1 = -8323073 >>> 48 | -8323073 << ~48 + 1;
      VarIntLengthEncoder5.LENGTH_SIZE_1 = 16777216 >>> 88 | 16777216 << ~88 + 1;
      VarIntLengthEncoder5.LENGTH_MASK_2 = Integer.reverse(262143);
      VarIntLengthEncoder5.LENGTH_SIZE_2 = (8192 >>> 236 | 8192 << ~236 + 1) & ~0;
      VarIntLengthEncoder5.LENGTH_MASK_3 = (2146435072 >>> 255 | 2146435072 << ~255 + 1) & ~0;
      VarIntLengthEncoder5.LENGTH_SIZE_3 = 384 >>> 135 | 384 << -135;
      VarIntLengthEncoder5.LENGTH_MASK_4 = Integer.reverse(15);
      VarIntLengthEncoder5.LENGTH_SIZE_4 = Integer.reverse(536870912);
      VarIntLengthEncoder5.LENGTH_SIZE_5 = (40960 >>> 77 | 40960 << -77) & ~0;
      // The shared instance is created only after every mask and size above has been assigned.
      VarIntLengthEncoder5.INSTANCE = new VarIntLengthEncoder5();
    }


    // number of bytes the value takes when written as a VarInt
    private static int computeHeaderSize(int value) {
      // Masks are tried in order, and the first one sharing no bits with the value decides the
      // size. A value that hits all four masks falls through to LENGTH_SIZE_5.
      if ((value & VarIntLengthEncoder5.LENGTH_MASK_1) == 0) {
         return VarIntLengthEncoder5.LENGTH_SIZE_1;
      } else if ((value & VarIntLengthEncoder5.LENGTH_MASK_2) == 0) {
         return VarIntLengthEncoder5.LENGTH_SIZE_2;
      } else if ((value & VarIntLengthEncoder5.LENGTH_MASK_3) == 0) {
         return VarIntLengthEncoder5.LENGTH_SIZE_3;
      } else {
         return (value & VarIntLengthEncoder5.LENGTH_MASK_4) == 0 ? VarIntLengthEncoder5.LENGTH_SIZE_4 : VarIntLengthEncoder5.LENGTH_SIZE_5;
      }
   }

   protected void writeFrame(ChannelHandlerContext context, ByteBuf in, ByteBuf out) {
      // An empty buffer gives length 0, which still gets a header.
      int length = in.readableBytes();
      int headerSize = VarIntLengthEncoder5.lengthFieldSize(length);
      // Reserving header plus payload up front lets both writes below proceed without a second
      // resize of out.
      out.ensureWritable(headerSize + length);
      VarIntReader.writeVarInt(out, length);
      // writeBytes(in) advances in's reader index, so the whole payload is consumed.
      out.writeBytes(in);
   }

   @Override
   protected void encode(ChannelHandlerContext context, ByteBuf msg, ByteBuf out) {
      ((VarIntLengthEncoder5) (Object) this).encodeWithPrefix(context, msg, out);
   }
}
