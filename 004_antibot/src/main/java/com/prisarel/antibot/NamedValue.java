package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The constructor takes label and level only, and count starts from defaultCount. The static block
 * sets defaultCount during class initialization, before any instance can exist.
 */
@Getter
@RequiredArgsConstructor
public class NamedValue {
    final String label;
    final int level;
    int count = defaultCount;

    static {
        defaultCount = -1 >>> 17 | -1 << ~17 + 1;
    }

    private static int defaultCount;
}
