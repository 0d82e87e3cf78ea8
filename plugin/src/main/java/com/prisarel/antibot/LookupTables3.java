package com.prisarel.antibot;

/**
 * Declares four package-visible static int arrays, null until assigned, and fifteen private static
 * ints that keep their default zero within this class.
 */
class LookupTables3 {
   private static int alpha;
   private static int beta;
   private static int gamma;
   static int[] primaryTable;
   static int[] secondaryTable;
   private static int delta;
   private static int epsilon;
   static int[] tertiaryTable;
   static int[] quaternaryTable;
   private static int zeta;
   private static int eta;
   private static int theta;
   private static int iota;
   private static int kappa;
   private static int lambda;
   private static int mu;
   private static int nu;
   private static int xi;
   private static int omicron;
}
