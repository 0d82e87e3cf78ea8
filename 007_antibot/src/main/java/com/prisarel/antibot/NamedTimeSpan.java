/*
 * Immutable label with a start and end time, which only code in this package can construct.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class NamedTimeSpan {

    final String label;

    final long startTime;

    final long endTime;
}
