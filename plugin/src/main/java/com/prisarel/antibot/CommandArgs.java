/*
 * Pairs an array of command argument values with an enabled flag. The factory without a flag takes
 * it from whether defaultFlag is non-zero.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class CommandArgs {

    static int defaultFlag = (0 >>> 33 | 0 << ~33 + 1) & ~0;

    public static CommandArgs of(boolean enabled, String... values) {
        // The arguments go values first, then enabled, to match the field order that the Lombok
        // constructor follows.
        return new CommandArgs(values, enabled);
    }

    public static CommandArgs of(String... values) {
        return of(defaultFlag != 0, values);
    }

    @Getter
    final String[] values;

    @Getter
    final boolean enabled;

}
