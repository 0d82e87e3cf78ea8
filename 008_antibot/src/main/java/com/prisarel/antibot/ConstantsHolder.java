/*
 * Declares private static int fields and a package-visible shift table, while its static
 * initializer writes the mask fields of ReverseTables instead of its own. That initializer runs
 * once, the first time ConstantsHolder itself is initialized, so those masks depend on this class
 * being touched first.
 */
package com.prisarel.antibot;

class ConstantsHolder {
  private static int topBits3;
  
  private static int mask17;
  
  private static int mask20;
  
  static int[] shiftTable;
  
  private static int bit0;
  
  private static int mask21;
  
  private static int mask22;
  
  private static int bit23;
  
  static {
    ReverseTables.maskA = Integer.reverse(-2147483648);
    // Each pair of shifts below is a 32-bit rotate right: Java keeps only the low five bits of an
    // int shift distance, so 247 acts as 23 and -247 (written ~247 + 1) acts as 9. The trailing &
    // ~0 leaves every bit unchanged.
    ReverseTables.maskB = (0x800000 >>> 247 | 0x800000 << ~247 + 1) & ~0;
    ReverseTables.maskC = Integer.reverse(1073741824);
    ReverseTables.maskD = 0x300000 >>> 244 | 0x300000 << -244;
    ReverseTables.maskE = 0x100000 >>> 242 | 0x100000 << -242;
    ReverseTables.maskF = (640 >>> 231 | 640 << -231) & ~0;
    ReverseTables.maskG = Integer.reverse(1610612736);
    ReverseTables.maskH = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
    ReverseTables.maskI = (2097152 >>> 50 | 2097152 << -50) & ~0;
    ReverseTables.maskJ = Integer.reverse(-1879048192);
  }
}
