/*
 * Immutable wrapper for a string that may be null; the shared EMPTY instance holds null rather
 * than text.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class NullableText {

    public static final NullableText EMPTY = new NullableText(null);

    @Getter
    @Nullable
    private final String text;
}
