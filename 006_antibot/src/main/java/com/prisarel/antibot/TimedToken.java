package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class TimedToken {

    @Getter
    private final long timestamp;

    @Getter
    private final String token;
}
