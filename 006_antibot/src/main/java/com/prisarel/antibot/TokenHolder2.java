package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking owner then token, with no null checks, and a getter for
 * each field.
 */
@RequiredArgsConstructor
public final class TokenHolder2 {
    @Getter
    private final TokenOwner owner;
    @Getter
    private final String token;
}
