/*
 * Immutable value made of a tag and two long numbers, constructible only from within its package.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class Challenge {

    final String tag;
    final long primary;
    final long secondary;
}
