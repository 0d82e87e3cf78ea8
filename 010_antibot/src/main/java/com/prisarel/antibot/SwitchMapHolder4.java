/*
 * Builds a table that maps each Status ordinal to the case number a switch over Status uses. Each
 * assignment has its own try block. So if a constant is missing at runtime, the resulting
 * NoSuchFieldError leaves only its slot at 0 and the remaining constants are still filled.
 */
package com.prisarel.antibot;

// Maps Status constants to the case labels of a switch over Status.
class SwitchMapHolder4 {

    private static int indexA = Integer.reverse(0x80000000);
    private static int indexB = (0x80000 >>> 82 | 0x80000 << -82) & ~0;
    private static int indexC = Integer.reverse(0xc0000000);
    private static int indexD = Integer.reverse(0x20000000);

    /**
     * Sized from Status.values() at load time, so every ordinal is a valid index. Any entry that
     * is not assigned stays 0.
     */
    static final int[] $SwitchMap$com$prisarel$antibot$Status;

    static {
        $SwitchMap$com$prisarel$antibot$Status = new int[Status.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Status[Status.READY.ordinal()] = indexA;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$Status[Status.PENDING.ordinal()] = indexB;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$Status[Status.FAILED.ordinal()] = indexC;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$Status[Status.EXPIRED.ordinal()] = indexD;
        } catch (NoSuchFieldError e) {
        }
    }
}
