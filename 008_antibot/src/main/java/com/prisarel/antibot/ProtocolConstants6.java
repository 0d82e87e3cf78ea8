/*
 * Computes ten integer constants once, at class load, by bit rotation or bit reversal. Each value
 * is first stored into a BitValues field, then copied into this class's public final field, so the
 * two sets must be assigned in that order.
 */
package com.prisarel.antibot;

public final class ProtocolConstants6 {

  public static final int maxPacketSize;
  private static int shiftH;
  public static final int maxStringLength;
  private static int shiftC;
  private static int shiftJ;
  private static int shiftG;
  public static final int compressionThreshold;
  private static int shiftD;
  public static final int protocolFlags;
  private static int shiftE;
  public static final int idLength;
  public static final int minorVersion;

  public static final int majorVersion;
  private static int shiftF;
  public static final int headerBits;
  private static int shiftA;

  public static final int flagMask;

  public static final int channelLimit;


  static {
    // Each `x >>> n | x << -n` rotates x right by n mod 32, because Java uses only the low five
    // bits of an int shift count. For example, 45 becomes 13; `~n + 1` equals -n, and `& ~0`
    // changes nothing.
    BitValues.bitA = 0 >>> 45 | 0 << -45;
    BitValues.bitB = 1073741824 >>> 126 | 1073741824 << -126;
    BitValues.bitC = 46137344 >>> 150 | 46137344 << ~150 + 1;
    // Integer.reverse mirrors the bit order, so bit 31 moves to bit 0.
    BitValues.bitD = Integer.reverse(-402653184);
    BitValues.bitE = (0 >>> 48 | 0 << ~48 + 1) & ~0;
    BitValues.bitF = 268435456 >>> 187 | 268435456 << -187;
    BitValues.bitG = Integer.reverse(Integer.MIN_VALUE);
    BitValues.bitH = 8388608 >>> 180 | 8388608 << -180;
    BitValues.bitI = Integer.reverse(-1879048192);
    BitValues.bitJ = 503316480 >>> 25 | 503316480 << ~25 + 1;
    // The public constants read the BitValues fields, which are all set above.
    majorVersion = BitValues.bitA;
    headerBits = BitValues.bitB;
    maxStringLength = BitValues.bitC;
    compressionThreshold = BitValues.bitD;
    idLength = BitValues.bitE;
    channelLimit = BitValues.bitF;
    minorVersion = BitValues.bitG;
    maxPacketSize = BitValues.bitH;
    flagMask = BitValues.bitI;
    protocolFlags = BitValues.bitJ;
  }

}
