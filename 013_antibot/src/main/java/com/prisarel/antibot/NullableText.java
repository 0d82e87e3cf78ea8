package com.prisarel.antibot;

import javax.annotation.Nullable;

public class NullableText {

    @Nullable
    private final String text;

    public static final NullableText EMPTY = new NullableText(null);

    public NullableText(@Nullable String text) {
        this.text = text;
    }

    @Nullable
    public String getText() {
        return this.text;
    }
}
