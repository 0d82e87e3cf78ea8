/*
 * Writes eight zero bytes below a limit, and sets the shared PacketLimits fields when the class
 * initializes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ZeroPaddingEncoder implements ByteWriter {

  private static int sizeHint;
  private static int sizeMask;
  

  @Override
  public void writeSecond(ByteBuf buf, int i)
  {
      // Only values of i below padLimit get the padding; at or above the limit nothing is written.
      if(i < PacketLimits.padLimit) {
          long d = 0;
          buf.writeLong(d);
      }
  }

  private static int paddingThreshold;
  static 	 {
     // These assignments overwrite the PacketLimits fields when this class is initialized.
     PacketLimits.skipLimit = (0x00002000 >>> 140 | 0x00002000 << -140) & -1;
     PacketLimits.skipLength = 0x40000000 >>> 0x1B | 0x40000000 << -0x1B;
     PacketLimits.padLimit = 0x00040000 >>> 209 | 0x00040000 << -209;
    

  }
}
