/*
 * Writes a block position and a rotation into a netty buffer. The constructor fixes four immutable
 * values, getType reports BLOCK_POSITION, and write emits one long of masked, shifted coordinates
 * and then the float, 12 bytes in all.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BlockPositionPacket implements Packet {

   private final int blockX;
   private final int blockY;
   private final int blockZ;
   private final float rotation;

   @Override
   public PacketType3 getType() {
       return PacketType3.BLOCK_POSITION;
   }

   /**
    * Each int coordinate is widened to long with sign extension before masking, so a negative
    * coordinate keeps only the bits its mask allows.
    */
   @Override
   public void write(ByteBuf byteBuf, PacketContext context) {
       // Packs x (26 bits), z (26 bits) and y (12 bits) into one long
       byteBuf.writeLong((blockX & xMask) << xShift | (blockZ & zMask) << zShift | blockY & yMask);
       byteBuf.writeFloat(rotation);
   }

    private static long xMask = Long.reverse(-274877906944L);
    private static long zMask = Long.reverse(-274877906944L);
    private static long yMask = Long.reverse(-4503599627370496L);
    private static int xShift = 311296 >>> 141 | 311296 << -141;
    private static int zShift = Integer.reverse(805306368);

   public BlockPositionPacket(int blockX, int blockY, int blockZ, float rotation) {
       this.blockX = blockX;
       this.blockY = blockY;
       this.blockZ = blockZ;
       this.rotation = rotation;
   }
}
