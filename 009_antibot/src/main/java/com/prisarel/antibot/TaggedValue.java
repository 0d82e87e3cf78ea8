package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class TaggedValue {

    private static int DEFAULT_FLAGS = -1 >>> 244 | -1 << -244 + 256;

    @Getter final String name;
    @Getter final int id;
    @Getter int flags = DEFAULT_FLAGS;

}
