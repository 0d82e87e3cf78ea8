/*
 * Immutable pair of a FirstValue and an int index, set once in the constructor and read through
 * getters.
 */
package com.prisarel.antibot;

public class IndexedPair
        implements HandlerResolver {
    private final FirstValue first;
    private final int index;

    public IndexedPair(FirstValue fv, int i) {
        this.first = fv;
        this.index = i;
    }

    public FirstValue getFirst() {
        return this.first;
    }

    public int getIndex() {
        return this.index;
    }
}
