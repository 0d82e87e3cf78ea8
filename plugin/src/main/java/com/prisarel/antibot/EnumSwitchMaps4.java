/*
 * Holds ten static int constants computed by bit rotations and Integer.reverse; traced, J=7, A=1,
 * I=6, E=2, H=5, D=1, G=4, C=3, F=3 and B=2.
 */
package com.prisarel.antibot;

class EnumSwitchMaps4 {
   static int valueJ = 234881024 >>> 121 | 234881024 << -121;
   static int valueA = Integer.reverse(Integer.MIN_VALUE);
   static int valueI = 25165824 >>> 22 | 25165824 << -22;
   static int valueE = 16 >>> 227 | 16 << -227;
   static int valueH = Integer.reverse(-1610612736);
   static int valueD = 1024 >>> 74 | 1024 << -74;
   static int valueG = Integer.reverse(536870912);
   static int valueC = Integer.reverse(-1073741824);
   static int valueF = Integer.reverse(-1073741824);
   static int valueB = 1 >>> 31 | 1 << -31;
}
