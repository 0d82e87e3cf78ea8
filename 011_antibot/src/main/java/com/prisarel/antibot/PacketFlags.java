package com.prisarel.antibot;

public class PacketFlags {

  private static int flagA = Integer.reverse(-520093696);
  public static final int FLAG_A = flagA;
  private static int flagB = 1765376 >>> 107 | 1765376 << -107;
  public static final int FLAG_B = flagB;
  private static int flagC = (1610612736 >>> 29 | 1610612736 << -29) & ~0;
  public static final int FLAG_C = flagC;
  private static int flagD = 4718592 >>> 147 | 4718592 << ~147 + 1;
  public static final int FLAG_D = flagD;
  private static int flagE = (2752512 >>> 208 | 2752512 << 48) & 0xFFFFFFFF;
  public static final int FLAG_E = flagE;
  private static int flagF = Integer.reverse(1207959552);
  public static final int FLAG_F = flagF;
  private static int flagG = Integer.reverse(1610612736);
  public static final int FLAG_G = flagG;
  private static int flagH = Integer.reverse(536870912);
  public static final int FLAG_H = flagH;
  private static int flagI = -1073741814 >>> 254 | -1073741814 << ~254 + 1;
  public static final int FLAG_I = flagI;
  private static int flagJ = 6291456 >>> 149 | 6291456 << ~149 + 1;
  public static final int FLAG_J = flagJ;
  private static int flagK = (1024 >>> 234 | 1024 << 22) & 0xFFFFFFFF;
  public static final int FLAG_K = flagK;
  private static int flagL = 221511680 >>> 210 | 221511680 << ~210 + 1;
  public static final int FLAG_L = flagL;
  private static int flagM = (67108864 >>> 249 | 67108864 << 7) & 0xFFFFFFFF;
  public static final int FLAG_M = flagM;
  private static int flagN = 106496 >>> 76 | 106496 << 180;
  public static final int FLAG_N = flagN;
}
