/*
 * Names a throttle with its limit and a score starting at -1, since rotating all one bits leaves
 * them unchanged.
 */
package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ThrottleEntry {

    @Getter final String name;
    @Getter final int limit;
    private static int defaultScore = -1 >>> 234 | -1 << ~234 + 1;
    @Getter int score = ThrottleEntry.defaultScore;

}
