/*
 * Holds two strings, with Lombok generating the constructor and getters.
 */
package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class NamePair {

    private final String first;
    private final String second;

}
