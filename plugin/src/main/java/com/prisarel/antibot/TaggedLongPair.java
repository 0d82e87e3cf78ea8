/*
 * Immutable triple of a label and two longs; the constructor enforces no ordering between start
 * and end.
 */
package com.prisarel.antibot;

public class TaggedLongPair {
    final String label;
    final long start;
    final long end;

    TaggedLongPair(String label, long start, long end) {
        this.label = label;
        this.start = start;
        this.end = end;
    }
}
