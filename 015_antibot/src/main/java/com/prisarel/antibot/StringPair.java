/*
 * Immutable pair of two strings with getters and a two-argument constructor.
 */
package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class StringPair {
    private final String first;
    private final String second;
}
