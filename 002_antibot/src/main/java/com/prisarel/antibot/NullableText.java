/*
 * Immutable wrapper around a string that may be null; the shared EMPTY instance holds null text.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class NullableText {

    public static final NullableText EMPTY = new NullableText(null);

    @Nullable
    private final String text;

    @Nullable
    public String getText() {
        return this.text;
    }

    public NullableText(@Nullable String text) {
        this.text = text;
    }
}
