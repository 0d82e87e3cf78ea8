/*
 * Immutable long timestamp and string pair, with Lombok generating the getters and constructor.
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
