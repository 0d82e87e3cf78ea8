/*
 * Immutable Tag pairing a token with a count, both read through Lombok getters.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CachedValue implements Tag {

    private final Token token;
    private final int count;
}
