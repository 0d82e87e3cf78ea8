/*
 * Declares only static fields, two int arrays and eight int case slots, with no initializer or
 * methods. They therefore hold their defaults of null and 0.
 */
package com.prisarel.antibot;

class NoiseConstants {
   private static int fifthCase;
   private static int fourthCase;
   static int[] tableJ;
   private static int thirdCase;
   private static int seventhCase;
   static int[] tableI;
   private static int sixthCase;
   private static int eighthCase;
   private static int firstCase;
   private static int secondCase;
}
