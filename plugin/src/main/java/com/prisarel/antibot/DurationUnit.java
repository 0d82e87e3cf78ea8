package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The parts of a formatted duration, largest first (PacketFactory.formatDuration walks them in declaration order).
 * Each converter turns the whole span in milliseconds into that unit's part; suffix follows the amount.
 */
public enum DurationUnit {

    DAYS(millis -> TimeUnit.MILLISECONDS.toDays(millis), "d"),
    HOURS(millis -> TimeUnit.MILLISECONDS.toHours(millis) % 24L, "h"),
    MINUTES(millis -> TimeUnit.MILLISECONDS.toMinutes(millis) % 60L, "m"),
    SECONDS(millis -> TimeUnit.MILLISECONDS.toSeconds(millis) % 60L, "s");

    final Function<Long, Long> converter;
    final String suffix;

    DurationUnit(Function<Long, Long> converter, String suffix) {
        this.converter = converter;
        this.suffix = suffix;
    }
}
