package com.prisarel.antibot;

class KeyTable
{
    /**
     * Static and package-private, so one array is shared by every class in this package.
     */
    static int[] keys;
}
