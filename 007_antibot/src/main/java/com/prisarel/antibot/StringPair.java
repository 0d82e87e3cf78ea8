/*
 * Immutable pair of strings; Lombok generates the constructor and getFirst/getSecond.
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
