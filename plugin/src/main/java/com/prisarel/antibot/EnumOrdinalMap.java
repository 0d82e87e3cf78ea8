package com.prisarel.antibot;

/**
 * Shift distances on int are masked to five bits, so 198 acts as 6 and -198 as 26.
 */
class EnumOrdinalMap {
   // Evaluates to 1
   static int firstCode = Integer.reverse(-2147483648);
   // Evaluates to 2
   static int secondCode = 128 >>> 198 | 128 << ~198 + 1;
}
