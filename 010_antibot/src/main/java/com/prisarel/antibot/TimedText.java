/*
 * Immutable pair of a millisecond time and a text value.
 */
package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class TimedText {

    private final long timeMillis;
    private final String text;
}
