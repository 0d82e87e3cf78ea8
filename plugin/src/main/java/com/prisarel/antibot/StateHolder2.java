/*
 * Package-visible static int buffer kept beside three private static int counters.
 */
package com.prisarel.antibot;

class StateHolder2 {
    static int[] buffer;
    private static int maxSize;
    private static int pendingCount;
    private static int activeCount;
}
