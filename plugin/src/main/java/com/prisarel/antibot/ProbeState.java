/*
 * Static holder for a shared int array, probeResult, with no behaviour of its own.
 */
package com.prisarel.antibot;

class ProbeState {
    private static int minorBound;
    private static int majorBound;

    static int[] probeResult;
}
