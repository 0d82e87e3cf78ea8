/*
 * Holds fourteen int constants. A static block first computes each one into a private seed field,
 * then copies the seeds into the public finals.
 */
package com.prisarel.antibot;

public class ProtocolFlags {
    public static final int FLAG_N;
  public static final int FLAG_A;
  public static final int FLAG_B;
  public static final int FLAG_C;
  public static final int FLAG_D;
  public static final int FLAG_E;
  public static final int FLAG_F;
  public static final int FLAG_G;
  public static final int FLAG_H;
  public static final int FLAG_I;
  public static final int FLAG_J;
  public static final int FLAG_K;
  public static final int FLAG_L;
  public static final int FLAG_M;

  private static int flagSeedA;
  private static int flagSeedB;
  private static int flagSeedC;
  private static int flagSeedD;
  private static int flagSeedE;
  private static int flagSeedF;
  private static int flagSeedG;
  private static int flagSeedH;
  private static int flagSeedI;
  private static int flagSeedJ;
  private static int flagSeedK;
  private static int flagSeedL;
  private static int flagSeedM;
  private static int flagSeedN;

  static {
    // For int, Java uses only the low five bits of a shift count, so x >>> n | x << -n (and ~n + 1
    // equals -n) is a right rotation by n mod 32; & ~0 keeps every bit. Integer.reverse flips bit
    // order.
    flagSeedA = (512 >>> 136 | 512 << ~136 + 1) & ~0;
    flagSeedB = (13520 >>> 228 | 13520 << ~228 + 1) & ~0;
    flagSeedC = Integer.reverse(1476395008);
    flagSeedD = 256 >>> 70 | 256 << -70;
    flagSeedE = Integer.reverse(2059403264);
    flagSeedF = (4194304 >>> 54 | 4194304 << -54) & ~0;
    flagSeedG = (12 >>> 98 | 12 << ~98 + 1) & ~0;
    flagSeedH = Integer.reverse(-1879048192);
    flagSeedI = Integer.reverse(-520093696);
    flagSeedJ = Integer.reverse(1207959552);
    flagSeedK = 172032 >>> 172 | 172032 << ~172 + 1;
    flagSeedL = Integer.reverse(1610612736);
    flagSeedM = 25165824 >>> 87 | 25165824 << -87;
    flagSeedN = Integer.reverse(-738197504);
    // Every final is assigned exactly once here, after all seeds are set; the seed fields are not
    // used again in this class.
    FLAG_A = flagSeedA;
    FLAG_B = flagSeedB;
    FLAG_C = flagSeedC;
    FLAG_D = flagSeedD;
    FLAG_E = flagSeedE;
    FLAG_F = flagSeedF;
    FLAG_G = flagSeedG;
    FLAG_H = flagSeedH;
    FLAG_I = flagSeedI;
    FLAG_J = flagSeedJ;
    FLAG_K = flagSeedK;
    FLAG_L = flagSeedL;
    FLAG_M = flagSeedM;
    FLAG_N = flagSeedN;
  }
}
