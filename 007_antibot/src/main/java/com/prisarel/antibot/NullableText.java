/*
 * Holds one optional string; the shared EMPTY instance carries null as its value.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class NullableText {

    @Nullable
    private final String value;

    public static final NullableText EMPTY = new NullableText(null);
}
