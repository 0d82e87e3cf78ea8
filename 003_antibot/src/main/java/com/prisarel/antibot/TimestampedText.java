/*
 * Pairs a text with a long timestamp, both fixed at construction.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class TimestampedText {

    @Getter
    private final long timestamp;

    @Getter
    private final String text;
}
