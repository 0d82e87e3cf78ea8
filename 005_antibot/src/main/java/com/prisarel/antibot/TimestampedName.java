/*
 * An immutable pair of a long time value and a name, with a constructor and getters generated by
 * Lombok.
 */
package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public class TimestampedName {
    private final long time;
    private final String name;
}
