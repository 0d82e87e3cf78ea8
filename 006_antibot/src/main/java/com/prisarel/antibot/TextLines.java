/*
 * Bundles an array of lines with a flag for a trailing newline, built only through the static of
 * factories.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class TextLines {
    /**
     * Integer.reverse(0) is 0, so the one-argument of passes false for trailingNewline.
     */
    private static int defaultFlag = Integer.reverse(0);
    private final String[] lines;
    private final boolean trailingNewline;

    public static TextLines of(String... lines) {
        return of(defaultFlag != 0, lines);
    }

    public static TextLines of(boolean trailingNewline, String... lines) {
        return new TextLines(lines, trailingNewline);
    }
}
