/*
 * Builds a table, indexed by Kind ordinal, that gives BETA, GAMMA and DELTA the case numbers 1, 2
 * and 3. Every other constant stays 0.
 */
package com.prisarel.antibot;

class SwitchMapHolder3 {

    private static int gammaCase;
    static final int[] $SwitchMap$com$prisarel$antibot$Kind;
    private static int deltaCase;
    private static int betaCase = (1073741824 >>> 222 | 1073741824 << -222) & ~0;

    static {
        gammaCase = Integer.reverse(1073741824);
        deltaCase = Integer.reverse(-1073741824);
        $SwitchMap$com$prisarel$antibot$Kind = new int[Kind.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.BETA.ordinal()] = betaCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.GAMMA.ordinal()] = gammaCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.DELTA.ordinal()] = deltaCase;
        } catch (NoSuchFieldError e) {}
    }

}
