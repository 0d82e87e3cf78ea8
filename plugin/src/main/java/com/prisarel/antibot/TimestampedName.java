/*
 * Immutable pair of a long timestamp and a name, both set once in the constructor and read through
 * getters.
 */
package com.prisarel.antibot;

public class TimestampedName {

    final long timestamp;

    final String name;

    public long getTimestamp() {
        return timestamp;
    }

    public TimestampedName(final long timestamp, final String name) {
        this.timestamp = timestamp;
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
