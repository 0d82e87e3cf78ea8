/*
 * Holds an immutable set of text lines plus a formatted flag. Lombok generates the getters and a
 * private constructor taking the fields in declaration order, so instances are made only through
 * of or ofFormatted.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class TextLines {

    private static int defaultFormatted = 0x0;

    private final String[] lines;
    private final boolean formatted;

    public static TextLines of(String... lines) {
        // of uses defaultFormatted, so with 0 the lines are marked unformatted.
        return ofFormatted(defaultFormatted != 0x0, lines);
    }

    public static TextLines ofFormatted(boolean formatted, String... lines) {
        return new TextLines(lines, formatted);
    }
}
