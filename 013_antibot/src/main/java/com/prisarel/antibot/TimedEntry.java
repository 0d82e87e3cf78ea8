/*
 * Package-visible holder of a label and start and end times; the constructor takes start before
 * end.
 */
package com.prisarel.antibot;

public class TimedEntry {

    final String label;
    final long end;
    final long start;

    TimedEntry(String label, long start, long end) {
        this.label = label;
        this.start = start;
        this.end = end;
    }
}
