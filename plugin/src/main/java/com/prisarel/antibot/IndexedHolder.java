/*
 * Pairs an int index with the ResultSupplier7 that owns it; both are fixed in the constructor and
 * read through getters.
 */
package com.prisarel.antibot;

public class IndexedHolder implements Marker9 {
    final int index;
    final ResultSupplier7 owner;

    public int getIndex() {
        return this.index;
    }

    public IndexedHolder(ResultSupplier7 owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public ResultSupplier7 getOwner() {
        return owner;
    }

}
