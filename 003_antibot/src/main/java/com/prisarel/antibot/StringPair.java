/*
 * Immutable pair of two strings, with getters and an all-args constructor.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class StringPair {

    private final String first;
    private final String second;
}
