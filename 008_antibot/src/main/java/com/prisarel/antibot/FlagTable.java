/*
 * Holds static size counters and a per-instance set of enabled strings; the static initializer
 * assigns the counters once, at class load.
 */
package com.prisarel.antibot;

import java.util.Set;

public class FlagTable
{
    private static int initialCapacity;
    private static int sizeLimit;
    private Set<String> enabledSet;
    private static int defaultLimit;
    private static int maxSize;

    static
    {
        // Integer.reverse of 0xA0000000 (bits 31 and 29) gives bits 0 and 2, so capacity and max
        // size both become 5.
        BoundedStringSet.initialCapacity = Integer.reverse(-1610612736);
        BoundedStringSet.maxSize = Integer.reverse(-1610612736);
        // The shifts rotate 0x80000002 left by one: the top bit wraps to bit 0 and bit 1 moves to
        // bit 2, giving 5; the mask with ~0 leaves it unchanged.
        BoundedStringSet.defaultLimit = (-2147483646 >>> 31 | -2147483646 << -31) & ~0;
        BoundedStringSet.sizeLimit = BoundedStringSet.defaultLimit;
    }
}
