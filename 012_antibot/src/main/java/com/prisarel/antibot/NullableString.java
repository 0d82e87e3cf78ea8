/*
 * Immutable holder for a string that may be null, with a getter and a constructor taking the
 * value.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public class NullableString {

    public static final NullableString EMPTY = new NullableString(null);

    @Nullable
    private final String value;
}
