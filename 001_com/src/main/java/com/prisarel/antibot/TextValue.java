/*
 * An immutable holder for a string that may be null. EMPTY is one shared instance whose text is
 * null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class TextValue {

    // Class Private Fields
    @Nullable
    private final String text;

    // Class Constructor
    public TextValue(@Nullable String text) {
        this.text = text;
    }

    public static final TextValue EMPTY = new TextValue(null);
    @Nullable
    public String getText() {
        return text;
    }
}
