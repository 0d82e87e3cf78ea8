/*
 * Immutable wrapper for a string that may be null; EMPTY is one shared instance whose value is
 * null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class NullableString {

    public static final NullableString EMPTY = new NullableString(null);

    @Nullable
    private final String value;
}
