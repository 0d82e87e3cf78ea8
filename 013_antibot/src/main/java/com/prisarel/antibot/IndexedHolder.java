/*
 * Immutable pair of a ConnectionState and an int index, returned as a ConnectionResult; both final
 * fields are set only by the constructor.
 */
package com.prisarel.antibot;

public class IndexedHolder implements ConnectionResult {

    private final ConnectionState value;
    private final int index;

    public IndexedHolder(ConnectionState value, int index) {
        this.value = value;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public ConnectionState getValue() {
        return value;
    }
}
