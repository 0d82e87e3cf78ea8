/*
 * An immutable holder for a string array and a boolean flag; it can only be built through the two
 * of factories, and Lombok generates the private constructor and getters.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public class FlaggedStrings {
    private final String[] values;
    /**
     * Shifting 0 yields 0, so of(values) always passes false as the flag.
     */
    private static int defaultFlag = 0 >>> 200 | 0 << -200;

    private final boolean flag;

    public static FlaggedStrings of(boolean flag, String... values) {
        return new FlaggedStrings(values, flag);
    }

    public static FlaggedStrings of(String... values) {
        return of(defaultFlag != 0, values);
    }
}
