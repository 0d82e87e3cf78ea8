/*
 * A package-private class that holds only one private static int counter.
 */
package com.prisarel.antibot;

class ConstantsHolder4 {
   private static int counter;
}
