/*
 * Holds a String array and a copy flag; the private constructor leaves the two of factories as the
 * only way to create one.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@Getter
@RequiredArgsConstructor(
        access = AccessLevel.PRIVATE
)
@FieldDefaults(
        level = AccessLevel.PRIVATE,
        makeFinal = true
)
public class ArgumentSet {

    String[] values;
    boolean copy;
    /**
     * Shifting 0 either way stays 0, so this is 0.
     */
    private static int defaultFlag = 0 >>> 40 | 0 << -40;

    /**
     * Since defaultFlag is 0, this passes copy as false.
     */
    public static ArgumentSet of(String... values) {
        return of(defaultFlag != 0, values);
    }

    public static ArgumentSet of(boolean copy, String... values) {
        return new ArgumentSet(values, copy);
    }
}
