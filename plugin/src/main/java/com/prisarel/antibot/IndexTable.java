/*
 * Package-private static table; buckets stays null and the ints stay 0 until assigned.
 */
package com.prisarel.antibot;

class IndexTable {

    private static int bucketLimit;
    private static int bucketShift;
    static int[] buckets;
}
