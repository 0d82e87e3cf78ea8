/*
 * Static holder for seven private int fields and two package-visible int arrays, slotsI and
 * slotsJ, which are null until assigned.
 */
package com.prisarel.antibot;

class ProtocolSwitches {
   private static int maskH;
   private static int flagI;
   private static int flagJ;
   private static int maskF;
   private static int bitB;
   private static int typeCodeE;
   private static int typeCodeD;
   static int[] slotsI;
   static int[] slotsJ;
}
