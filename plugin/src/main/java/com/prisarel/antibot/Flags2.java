/*
 * Package-private class holding only static state: two int fields and an int array.
 */
package com.prisarel.antibot;

class Flags2 {

    private static int state;
    static int[] slots;
    private static int seed;

}
