package com.prisarel.antibot;

/**
 * Two private static ints with no initializer, so both read zero.
 */
class BitConstants {
    private static int bitCount, totalBits;
}
