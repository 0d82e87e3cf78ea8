/*
 * Pairs an EncodingContext with an int position; both fields are set once.
 */
package com.prisarel.antibot;

public class IndexedValue {
    final EncodingContext source;
    final int index;

    public IndexedValue(EncodingContext source, int index) {
        this.source = source;
        this.index = index;
    }

}
