/*
 * Declares only static int fields and a package-visible int array, with no logic.
 */
package com.prisarel.antibot;

class IntTableHolder {

    private static int seedA;

    private static int seedB;

    static int[] keyTable;
}
