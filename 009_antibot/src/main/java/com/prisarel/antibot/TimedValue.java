/*
 * Immutable pair of a long timestamp and a string, with Lombok-generated getters and constructor.
 */
package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class TimedValue {
    private final long timestamp;
    private final String value;
}
