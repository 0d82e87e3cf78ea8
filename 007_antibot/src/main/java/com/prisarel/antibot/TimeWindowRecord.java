/*
 * Plain data holder whose getters and all-arguments constructor Lombok generates: four arrays of
 * timed attempts, counters, limits and a start and end time.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TimeWindowRecord {

    int count;
    String label;
    String description;
    boolean enabled;
    int limit;
    int offset;

    TimedAttempt[] entriesA;
    TimedAttempt[] entriesB;
    TimedAttempt[] entriesC;
    TimedAttempt[] entriesD;

    long startTime;
    long endTime;
}
