/*
 * Immutable pairing of a long timestamp with a message string, read through getters.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TimestampedMessage {
    private final long timestamp;
    private final String message;
}
