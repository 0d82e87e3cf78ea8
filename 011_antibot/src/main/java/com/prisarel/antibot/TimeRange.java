/*
 * Immutable named interval with a start and an end time, constructible only within this package.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class TimeRange {

    final String name;
    final long startTime;
    final long endTime;
}
