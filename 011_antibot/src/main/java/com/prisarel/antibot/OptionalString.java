/*
 * Immutable holder for a possibly null string; EMPTY is the shared instance whose text is null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class OptionalString {

    public static final OptionalString EMPTY = new OptionalString(null);

    private final @Nullable String text;

    @Nullable
    public String getText() {
        return text;
    }

    public OptionalString(@Nullable String text) {
        this.text = text;
    }
}
