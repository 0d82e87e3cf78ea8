package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class NamedValue {
    @Getter
    final String name;

    private static int defaultFlags = (-1 >>> 88 | -1 << ~88 + 1) & ~0;

    @Getter
    int flags = defaultFlags;

    @Getter
    final int revision;
}
