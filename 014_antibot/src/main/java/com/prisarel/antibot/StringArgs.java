/*
 * Pairs a string array with a boolean flag. Both are fixed at creation and can only be built
 * through the static factories.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class StringArgs {
    private final String[] values;
    private final boolean flag;

    public static StringArgs of(boolean flag, String... values) {
        return new StringArgs(values, flag);
    }

    /**
     * The varargs form sets the flag to false, so of("x") is the same as of(false, "x").
     */
    public static StringArgs of(String... values) {
        return of(false, values);
    }
}
