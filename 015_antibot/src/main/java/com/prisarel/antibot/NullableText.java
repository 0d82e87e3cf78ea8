/*
 * Immutable wrapper for a string that may be null, with generated getter and constructor.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class NullableText {

    @Nullable
    private final String text;

    /**
     * Shared instance whose getText returns null.
     */
    public static final NullableText EMPTY = new NullableText(null);
}
