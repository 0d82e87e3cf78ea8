/*
 * Package-private holder of static fields; only KEY_TABLE is reachable from other classes.
 */
package com.prisarel.antibot;

@SuppressWarnings("all")
class LookupTables {

    private static int flags;

    static int[] KEY_TABLE;

    private static int count;

}
