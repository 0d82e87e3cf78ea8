package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.Generated;

public class StringTriple {

    final String first;

    final String last;

    @Nullable
    final String optionalTag;

    @Generated
    public StringTriple(String first, String second, @Nullable String third) {
        this.first = first;
        this.last = second;
        this.optionalTag = third;
    }
}
