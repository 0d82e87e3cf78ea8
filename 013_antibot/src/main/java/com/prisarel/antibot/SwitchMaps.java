/*
 * Holds fourteen static int values, each computed once at class initialization and read nowhere in
 * the class itself. Each uses either Integer.reverse or a rotate, x >>> n | x << -n, where ~n + 1
 * equals -n and int shift counts are taken mod 32; & ~0 leaves a value unchanged.
 */
package com.prisarel.antibot;

class SwitchMaps {
  private static int bitA = 131072 >>> 113 | 131072 << -113;
  private static int bitB = Integer.reverse(0x40000000);
  private static int bitC = Integer.reverse(0xc0000000);
  private static int bitD = Integer.reverse(0x80000000);
  private static int bitE = (8192 >>> 236 | 8192 << -236) & ~0;
  private static int bitF = (-1073741824 >>> 222 | -1073741824 << ~222 + 1) & ~0;
  private static int bitG = (4194304 >>> 180 | 4194304 << -180) & ~0;
  private static int bitH = Integer.reverse(0xa0000000);
  private static int bitI = (64 >>> 198 | 64 << ~198 + 1) & ~0;
  private static int bitJ = 67108864 >>> 153 | 67108864 << ~153 + 1;
  private static int bitK = (2 >>> 65 | 2 << ~65 + 1) & ~0;
  private static int bitL = Integer.reverse(0x40000000);
  private static int bitM = (6291456 >>> 245 | 6291456 << ~245 + 1) & ~0;
  private static int bitN = Integer.reverse(0x20000000);
}
