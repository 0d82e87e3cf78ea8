package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class FlaggedStringArray {

    public static FlaggedStringArray of(String... strings) {
        return of((maskA != 0), strings);
    }

    @Getter
    private final String[] strings;
    @Getter
    private final boolean flagged;

    private static int maskA = Integer.reverse(0);

    public static FlaggedStringArray of(boolean flagged, String... strings) {
        return new FlaggedStringArray(strings, flagged);
    }
}
