/*
 * Holds a set of text lines together with a wrapped flag. It is built only through the of
 * factories, since the Lombok constructor is private, and Lombok generates its getters.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class MessageLines {

    private final String[] lines;
    /**
     * Reversing zero gives 0, so the one-argument factory creates instances with wrapped set to
     * false.
     */
    private static int defaultFlag = Integer.reverse(0);
    private final boolean wrapped;

    public static MessageLines of(String... lines) {
        return of(defaultFlag != 0, lines);
    }

    public static MessageLines of(boolean wrapped, String... lines) {
        return new MessageLines(lines, wrapped);
    }
}
